package com.dortaria.diffusion.collections;

import java.util.BitSet;
import java.util.function.IntConsumer;

/**
 * Iteration over the set bits of a {@link BitSet}.
 */
public final class UnsafeBitSetAccess {

    private UnsafeBitSetAccess() {
    }

    /**
     * Pass the index of each set bit, in ascending order, to a consumer.
     * Bits that the consumer sets or clears above the current index are seen
     * as they are when reached.
     *
     * @param bitSet the bit set
     * @param consumer the consumer
     */
    public static void forEach(BitSet bitSet, IntConsumer consumer) {
        for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            consumer.accept(i);
            if (i == Integer.MAX_VALUE) {
                break;
            }
        }
    }
}
