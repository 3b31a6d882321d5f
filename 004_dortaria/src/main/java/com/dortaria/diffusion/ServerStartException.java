package com.dortaria.diffusion;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * An exception that is thrown to indicate a fatal error from which the server is unable to start or function
 * correctly.
 */
public class ServerStartException extends UncheckedDiffusionException {

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize against this class.
     */
    private static final long serialVersionUID = -619304311327658020L;

    /**
     * Constructor
     *
     * @param aMessage the detail message
     * @param t the cause
     */
    public ServerStartException(String aMessage, Throwable t) {
        super(aMessage, t);
    }

}
