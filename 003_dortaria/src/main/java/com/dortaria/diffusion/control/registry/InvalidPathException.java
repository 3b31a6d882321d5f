package com.dortaria.diffusion.control.registry;

/**
 * Exception thrown when the path of a control registration is not a valid
 * path, so no control point can be found for it.
 */
public class InvalidPathException extends UnknownControlPointException {

    private static final long serialVersionUID = 2896471405392715638L;

    /**
     * @param message exception message
     */
    public InvalidPathException(String message) {
        super(message);
    }

}
