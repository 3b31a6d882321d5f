package com.dortaria.diffusion.datatype;

/**
 * A delta between two values of a binary-based data type.
 */
public interface BinaryDelta {

    /**
     * @return the number of bytes of the encoded delta
     */
    int length();

    /**
     * @return whether the delta changes the value it applies to
     */
    boolean hasChanges();
}
