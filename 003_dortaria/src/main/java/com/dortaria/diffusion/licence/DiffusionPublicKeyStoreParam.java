/*
 * Supplies keystore settings to the licence library: a fixed alias, no key password, a store
 * password built by y from three longs, and a stream over the file named at construction.
 */
package com.dortaria.diffusion.licence;

import de.schlichtherle.license.KeyStoreParam;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.y;

/**
 * Implementation of KeyStoreParam using a keystore file on the local file-system.
 *
 */
public final class DiffusionPublicKeyStoreParam implements KeyStoreParam
{
    private final String filename;
    

    public DiffusionPublicKeyStoreParam(final String filename)
    {
        this.filename = filename;
    }
    
    public final String getAlias()
	{
		return "DiffusionPublicKey";
	}

	public final String getKeyPwd()
	{
		return null;
	}

	public final String getStorePwd()
	{
		return new y(new long[] { 5970642409638804352L, -8869653539576942733L, -352562402824150709L }).toString();
	}

	/**
	 * Each call opens a new FileInputStream on the stored filename, and the caller must close it.
	 */
	public final InputStream getStream() throws IOException
	{
		return new FileInputStream(filename);
	}
	
}
