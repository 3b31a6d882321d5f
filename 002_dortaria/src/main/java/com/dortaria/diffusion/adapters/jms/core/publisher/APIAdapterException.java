/*
 * Checked exception for adapter failures, built from a message, a cause or both; the message
 * listener in this package catches it together with JMSException and only logs it.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

/**
 * The exception indicating error in API Adapters.
 */

public class APIAdapterException extends Exception {
    private static final long serialVersionUID = 3931529899210359565L;

    /** Constructor. */
    public APIAdapterException(final String message) {
        super(message);
    }

    /** Constructor. */
    public APIAdapterException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** Constructor. */
    public APIAdapterException(final Throwable cause) {
        super(cause);
    }
}
