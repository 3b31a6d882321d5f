/*
 * Signals a failed I/O operation; both constructors hand their message, and the optional
 * underlying exception, straight to DiffusionException without adding any state.
 */
package com.dortaria.diffusion.io;

import com.dortaria.diffusion.DiffusionException;

/**
 * An exception occurred during an I/O operation.
 */
public class InputOutputException extends DiffusionException {

    private static final long serialVersionUID = 2010208751863114083L;

    public InputOutputException(String message) {
        super(message);
    }

    public InputOutputException(String message, Throwable ex) {
        super(message, ex);
    }
}
