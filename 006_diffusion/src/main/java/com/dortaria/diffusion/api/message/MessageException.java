package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.APIException;

/**
 * Message API exception class.
 *
 */
public class MessageException extends APIException {
    /**
     * Fixed so serialized exceptions stay compatible with this class while its serial form is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message API exception.
     *
     * @param message a message describing this exception.
     * @param cause the root cause for this exception.
     */
    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Message API exception.
     *
     * @param message a message describing this exception.
     */
    public MessageException(String message) {
        super(message);
    }
}
