package com.dortaria.diffusion.api.adapters.cdc;

/**
 * This interface indicates an error has occurred, and whether the session is
 * still valid.
 */
@Deprecated
public interface CDCErrorRecord extends CDCRecord {
    /**
     * Returns whether or not the session is still valid.
     *
     * @return
     *      true if the session is valid, else false
     */
    boolean isSessionValid();

    /**
     * Gets the flag associated with this record.
     *
     * @return the flag.
     */
    int getFlag();

    /**
     * Gets the error code.
     *
     * @return the error code.
     */
    int getErrorCode();
}
