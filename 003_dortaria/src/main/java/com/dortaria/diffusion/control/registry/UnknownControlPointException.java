package com.dortaria.diffusion.control.registry;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception thrown when trying to get a control point before one has been registered.
 */
public class UnknownControlPointException extends CheckedDiffusionException {

    /**
     * Fixed serialization version; change it only when the serialized form stops being compatible.
     */
    private static final long serialVersionUID = -5379560434003036237L;

    /**
     * @param message exception message
     */
    public UnknownControlPointException(String message) {
        super(message);
    }

}
