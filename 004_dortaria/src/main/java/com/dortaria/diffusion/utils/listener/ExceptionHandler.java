package com.dortaria.diffusion.utils.listener;

/**
 * Handles the runtime exceptions that listeners throw.
 */
public interface ExceptionHandler {

    /**
     * @param e the exception
     */
    void handle(RuntimeException e);
}
