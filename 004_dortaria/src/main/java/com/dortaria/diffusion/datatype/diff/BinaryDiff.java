package com.dortaria.diffusion.datatype.diff;

/**
 * Diff implementation for arrays of bytes.
 */
public interface BinaryDiff {

    /**
     * Carry out a diff of two byte arrays.
     *
     * @param a         The first byte array.
     * @param aoff      The offset in {@code a}.
     * @param n         The number of bytes in {@code a}.
     * @param b         The second byte array.
     * @param boff      The offset in {@code b}.
     * @param m         The number of bytes in {@code b}.
     * @param script    A receiver for the differences.
     * @return The outcome of the diff.
     *
     * @throws ArrayIndexOutOfBoundsException If the bounds defined by the lengths and offsets fall outside of the
     *                                        byte arrays.
     */
    Result diff(byte[] a, int aoff, int n, byte[] b, int boff, int m, EditScript script)
        throws ArrayIndexOutOfBoundsException;

    /**
     * The result of a diff or of an edit script callback.
     */
    enum Result {
        /** As intended, continue if possible. */
        SUCCESS,
        /** Treat as a replacement send. */
        REPLACE,
        /** There is no difference. */
        NO_CHANGE;
    }

    /**
     * Reports the matched and unmatched parts of pair of byte arrays.
     */
    interface EditScript {

        /**
         * Report a match between the two byte arrays.
         *
         * @param aoff  The offset into the first array.
         * @param n     The number of bytes after the offset that match.
         * @return The result.
         */
        Result match(int aoff, int n);

        /**
         * Report an insertion of a range of the second array.
         *
         * @param boff  The offset into the second array.
         * @param m     The number of bytes to insert.
         * @return The result.
         */
        Result insert(int boff, int m);

        /**
         * Signal that the diff has finished and this script should return its result.
         *
         * @return The result.
         */
        Result close();

    }

}
