package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * A set of {@link InternalTopicSelector}s implemented as a bitset of
 * {@link TopicSelection.Type} for each index packed into a single
 * {@code long}.
 * <P>
 * Note that iteration is insertion order, and so is not consistent with
 * respect to the {@link #hashCode} or {@link #equals} method.
 */
@NotThreadSafe
final class LongTopicSelections extends TopicSelections {
    /**
     * Bit i holds the SELECT flag for selector i, so only 64 selectors fit.
     */
    private long selects;

    /**
     * Creates a new instance.
     *
     * @param selectors
     */
    /* package */ LongTopicSelections(
        final InternalTopicSelector[] selectors,
        final long selects,
        final MemoizedAdditions memoizedAdds) {
        super(selectors, Long.hashCode(selects), memoizedAdds);
        // withNewLength switches to BitSetTopicSelections before this limit would be exceeded.
        assert selectors.length <= Long.SIZE;
        this.selects = selects;
    }

    @Override
    protected boolean isSelect(final int i) {
        // Java reduces a long shift distance to its low six bits, so i must be below 64 or a
        // different bit is read.
        return (selects & (1L << i)) != 0L;
    }

    @Override
    protected void setSelect(final int i, final boolean b) {
        if (b) {
            selects |= 1L << i;
        } else {
            selects &= ~(1L << i);
        }
    }

    @Override
    protected void shiftLeft(
        final int srcPos,
        final int endPos,
        final int length) {

        super.shiftLeft(
            srcPos,
            endPos,
            length);

        // Keeps the bits below endPos, moves the bits from srcPos down by shift, and clears
        // everything above the new end. With srcPos 3, endPos 1 and length 5: lowMask is 0b1,
        // shift is 2 and highMask is 0b110, so bits 3 and 4 land at 1 and 2.
        final long lowMask = mask(endPos);
        final int shift = srcPos - endPos;
        final long highMask = ~lowMask & mask(length - shift);
        selects = (selects & lowMask) | ((selects >>> shift) & highMask);
    }

    private static long mask(final int bit) {
        // Sets bits 0 to bit-1; mask(0) is zero.
        return (1L << bit) - 1;
    }

    @Override
    protected TopicSelections withNewLength(
        final InternalTopicSelector[] selectors,
        final MemoizedAdditions memoizedOperations) {
        // Beyond 64 selectors the packed long cannot hold the flags, so all 64 current bits are
        // copied into a BitSet.
        if (selectors.length > Long.SIZE) {
            final BitSet bits = new BitSet(selectors.length);
            for (int i = 0; i < Long.SIZE; ++i) {
                bits.set(i, isSelect(i));
            }
            return new BitSetTopicSelections(
                selectors,
                bits,
                memoizedOperations);
        } else {
            return new LongTopicSelections(
                selectors,
                selects,
                memoizedOperations);
        }
    }

    @Override
    protected boolean equalSelections(
        final TopicSelections other) {
        return other instanceof LongTopicSelections
            ? ((LongTopicSelections) other).selects == selects
            : super.equalSelections(other);
    }
}
