package com.dortaria.diffusion.api.adapters.cdc;

import java.util.Vector;

/**
 * This interface describes the table definition being used.
 */
@Deprecated
public interface CDCMetadataRecord extends CDCRecord {
    /**
     * Gets the flags.
     *
     * @return the flags.
     */
    int getFlags();

    /**
     * Gets the fixed length size.
     *
     * @return the fixed length size.
     */
    int getFixedLengthSize();

    /**
     * Gets the count of fixed length columns.
     *
     * @return the count of fixed length columns.
     */
    int getFixedLengthCols();

    /**
     * Gets the count of the variable length columns.
     *
     * @return the count of variable length columns
     */
    int getVarLengthCols();

    /**
     * Returns the column names.
     *
     * @return The column names.
     */
    Vector<String> getColNames();
}
