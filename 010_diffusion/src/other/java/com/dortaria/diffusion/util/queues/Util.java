package com.dortaria.diffusion.util.queues;

/**
 * Queue implementation helper functions
 */
public final class Util {
    private Util() {
    }

    /**
     * @param value index
     * @return Next power of 2
     */
    public static int findNextPowerOfTwo(int value) {
        // The cap of 2^30 keeps the result a positive int. 2^30 + 1 would need 2^31.
        if (value < 0 || value > 1073741824) {
            throw new IllegalArgumentException(Integer.toString(value));
        }
        // Rounds up: 5 gives 8 and 8 gives 8. 1 and 0 both give 1, because a shift by 32 wraps to
        // 0.
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
}
