package com.dortaria.diffusion.client.types;

import java.io.Serializable;

/**
 * Provides error location and message if there was an error during an operation.
 */
public interface ErrorReport extends Serializable {

    /**
     * Returns the error message for that error.
     *
     * @return the error message
     */
    String getMessage();

    /**
     * Returns the line number where the error occurred.
     *
     * @return the line number
     */
    int getLine();

    /**
     * Returns the line column where the error occurred.
     *
     * @return the column number
     */
    int getColumn();

}
