package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.comms.connection.ConnectionException;

/**
 * Thrown when a proxy requires authentication that cannot be given.
 */
public class ProxyAuthenticationException extends ConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message the detail message
     */
    public ProxyAuthenticationException(String message) {
        super(message);
    }
}
