/*
 * Signals a failure to decrypt; every instance carries the fixed message "Unable to decrypt " and
 * adds no state of its own.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.exceptions.DiffusionException;

public class DecryptException extends DiffusionException
{
    private static final long serialVersionUID = 1L;

    /**
     * The display text.
     */
    private static final String UNABLE_TO_DECRYPT = "Unable to decrypt ";


    /**
     * Creates the exception.
     */
    public DecryptException()
    {
        super(UNABLE_TO_DECRYPT);
    }
}
