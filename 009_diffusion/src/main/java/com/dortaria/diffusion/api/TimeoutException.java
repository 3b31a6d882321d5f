package com.dortaria.diffusion.api;

/**
 * Thrown when a method times out.
 */
public final class TimeoutException extends APIException
{
    /**
     * Serial version UID for class since Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message
     * @param ex The underlying exception if any.
     */
    public TimeoutException(String message, Throwable ex)
    {
        // Message and cause go straight to APIException, so handlers catching APIException also
        // catch timeouts.
        super(message, ex);
    }

    /**
     * Constructor.
     *
     * @param message error message
     */
    public TimeoutException(String message)
    {
        super(message);
    }
}
