package com.dortaria.diffusion;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Diffusion internal exception.
 *
 */
public class DiffusionException extends CheckedDiffusionException
{
    /**
     * Fixed so that serialized instances stay readable after this class changes.
     */
    private static final long serialVersionUID = 6263918588041499694L;

    /**
     * Constructor for DiffusionException.
     *
     * @param reason String
     */
    public DiffusionException( String reason )
    {
        super( reason );
    }

    /**
     * DiffusionException constructor for throwing a wrapped exception.
     *
     * @param message String
     * @param cause   Throwable
     */
    public DiffusionException( String message, Throwable cause )
    {
        // Keeps the cause for chaining, so the original stack trace is reported with the message.
        super( message, cause );
    }

}
