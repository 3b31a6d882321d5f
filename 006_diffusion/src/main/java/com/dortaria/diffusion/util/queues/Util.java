package com.dortaria.diffusion.util.queues;

/**
 * Functions that assist with implementing queues.
 *
 */
public final class Util {

    private Util() {
    }

    /**
     * Calculate the next power of 2, greater than or equal to {@code value}.
     *
     * @param value value to compute against
     * @return the next power of 2.
     */
    public static int findNextPowerOfTwo(final int value) {
        // For 5, 32 - nlz(4) = 3, giving 8; 8 gives 8 and 1 gives 1. Meaningful only for 1 to
        // 2^30.
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
}
