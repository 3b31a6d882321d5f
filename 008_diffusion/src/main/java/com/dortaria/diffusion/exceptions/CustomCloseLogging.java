package com.dortaria.diffusion.exceptions;

/**
 * Implemented by the causes of a connection close that say how the close is logged.
 */
public interface CustomCloseLogging {

    /**
     * @return {@code true} if the close is logged without the stack trace of the cause
     */
    boolean getOmitStackTrace();
}
