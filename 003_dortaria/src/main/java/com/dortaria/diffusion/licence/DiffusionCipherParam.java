package com.dortaria.diffusion.licence;

import de.schlichtherle.license.CipherParam;

import unnamed.y;

/**
 * This class is for the common cryptographic parameters.
*
 */
public class DiffusionCipherParam implements CipherParam
{
    /**
     * @see de.schlichtherle.license.CipherParam#getKeyPwd()
     */
    public String getKeyPwd()
    {
        // A new object is built on every call; nothing is cached between calls.
        return new y(new long[] { -8755836806082159771L, 4877654186366127031L,
                                  7235173462041094685L }).toString();
    }
}
