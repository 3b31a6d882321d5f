package com.dortaria.diffusion;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception thrown by the Diffusion server.
 *
 *
 * @see DiffusionServer
 */
public class DiffusionException extends CheckedDiffusionException {

    /**
     * Fixed serialization version; changing it stops previously serialized instances of this
     * exception from deserializing.
     */
    private static final long serialVersionUID = 6263918588041499694L;

    /**
     * Constructor.
     *
     * @param msg message
     */
    public DiffusionException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param msg message
     * @param cause cause
     */
    public DiffusionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
