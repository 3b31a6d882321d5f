package com.dortaria.diffusion.io.bytes;

/**
 * Utilities for arrays.
 */
final class ArrayUtilities {
    /**
     * Private default constructor.
     */
    private ArrayUtilities() {
    }

    /**
     * Validate that the range {@code [off, off+len)} is within the bounds of an array.
     *
     * @param array the array.
     * @param off the start offset of the range.
     * @param len the non-negative length of the range.
     * @throws IndexOutOfBoundsException if {@code off} is negative, {@code len} is negative or
     * {@code off + len} is greater than the array length.
     */
    public static void checkBounds(byte[] array, int off, int len) {
        int arrayLen = array.length;
        // Comparing off with arrayLen - len avoids the int overflow of off + len. For example, off
        // = len = Integer.MAX_VALUE would wrap to a negative sum. len is already known to be
        // non-negative here.
        if (off < 0 || len < 0 || off > arrayLen - len) {
            throw new IndexOutOfBoundsException("offset=" + off + " length=" + len + " array length=" + arrayLen);
        }
    }
}
