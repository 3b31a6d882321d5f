package com.dortaria.fuseboard.exceptions;

import com.dortaria.diffusion.exceptions.DiffusionBaseException;

/**
 * Generic exception related to creating Charts
 */
public class ChartException extends DiffusionBaseException {

    /**
     * Changing this value breaks deserialising instances written with the old one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with the specified detail message.
     * @param message the detail message
     */
    public ChartException(String message) {
        super(message);
    }
}
