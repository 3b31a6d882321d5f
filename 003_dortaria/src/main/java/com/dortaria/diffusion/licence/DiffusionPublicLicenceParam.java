package com.dortaria.diffusion.licence;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.util.prefs.Preferences;

/**
 * Licence parameters for verifying a licence against the public
 * license keystore.
 * 
*
 */
public final class DiffusionPublicLicenceParam implements LicenseParam
{
	private final String nodeName;
    private final KeyStoreParam publicKeyStoreParam;
    
    public DiffusionPublicLicenceParam(final String nodeName, final String keystoreFilename)
	{
		// The node name is prefixed, so 'server' becomes
		// com/dortaria/diffusion/licence/server.
		this.nodeName = "com/dortaria/diffusion/licence/" + nodeName;
		this.publicKeyStoreParam = new DiffusionPublicKeyStoreParam(keystoreFilename);
	}

	/**
	 * {@inheritDoc}
	 */
	public final CipherParam getCipherParam()
	{
		// A new cipher param is built on each call, while the keystore param is shared for this
		// object's lifetime.
		return new DiffusionCipherParam();
	}

	/**
	 * {@inheritDoc}
	 */
	public final KeyStoreParam getKeyStoreParam()
	{
		return publicKeyStoreParam;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Preferences getPreferences()
	{
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final String getSubject()
	{
		// Matches the subject that DiffusionLicenceContent sets.
		return "Diffusion";
	}

	/**
	 * Does nothing.
	 */
	public final void cleanup()
	{
		
	}
}
