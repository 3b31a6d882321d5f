package com.dortaria.diffusion.datatype.json;

import java.util.Map;

/**
 * The structural changes between two JSON values.
 */
public interface JSONDelta {

    /**
     * @return the parts of the original value that were removed, by JSON pointer
     */
    ChangeMap removed();

    /**
     * @return the parts of the new value that were inserted, by JSON pointer
     */
    ChangeMap inserted();

    /**
     * @return whether the values differ
     */
    boolean hasChanges();

    /**
     * A map of changed parts of a value, keyed by JSON pointer.
     */
    interface ChangeMap extends Map<String, JSON> {

        /**
         * @param pointer a JSON pointer
         * @return the changes at or below the pointer
         */
        ChangeMap descendants(String pointer);

        /**
         * @param pointer a JSON pointer
         * @return the changes at or below the pointer, and at the parts above it
         */
        ChangeMap intersection(String pointer);
    }
}
