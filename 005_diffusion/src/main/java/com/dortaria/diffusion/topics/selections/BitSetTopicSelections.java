/*
 * Keeps one select-or-deselect flag per selector in a BitSet, with bit i belonging to selector i
 * in the superclass array. create builds the array and the bits together from a list of selection
 * events. The superclass then reads and reshapes the flags through isSelect, setSelect, shiftLeft
 * and withNewLength. The hash handed to the superclass is taken from the bits when the instance is
 * constructed.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.BitSet;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A set of {@link InternalTopicSelector}s implemented as a {@link BitSet} of
 * {@link TopicSelection.Type} for each index.
 * <P>
 * Note that iteration is insertion order, and so is not consistent with
 * respect to the {@link #hashCode} or {@link #equals} method.
 */
@NotThreadSafe
final class BitSetTopicSelections extends TopicSelections {
    private final BitSet selects;

    /**
     * Creates a new instance.
     *
     * @param selectors
     */
    /* package */ BitSetTopicSelections(
        final InternalTopicSelector[] selectors,
        final BitSet selects,
        final MemoizedAdditions memoizedAdds) {
        // The hash is computed from the bits as they are passed in, before any later setSelect
        // call.
        super(selectors, selects.hashCode(), memoizedAdds);
        this.selects = selects;
    }

    static TopicSelections create(
        final List<InternalTopicSelection> events,
        final MemoizedAdditions memoizedAdds) {
        final InternalTopicSelector[] newSelectors =
            new InternalTopicSelector[events.size()];
        final BitSet bits =
            new BitSet(newSelectors.length);
        for (int i = 0; i < events.size(); ++i) {
            final InternalTopicSelection event =
                events.get(i);
            newSelectors[i] = event.getSelector();
            // A bit is set only for SELECT, and any other type leaves it clear: for example,
            // events [SELECT a, DESELECT b] give selectors [a, b] and bits {0}.
            bits.set(
                i,
                event.getSelectionType() == TopicSelection.Type.SELECT);
        }

        return new BitSetTopicSelections(
            newSelectors,
            bits,
            memoizedAdds);
    }

    @Override
    protected boolean isSelect(final int i) {
        return selects.get(i);
    }

    @Override
    protected void setSelect(final int i, final boolean b) {
        selects.set(i, b);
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
        // This copies the length - srcPos flags that start at srcPos down to endPos, working
        // upward from the lowest index so that overlapping ranges stay correct, and then clears
        // the vacated tail. For example, srcPos 3, endPos 1 and length 5 move flags 3 and 4 to 1
        // and 2, then clear bits 3 up to 5.
        for (int i = 0; i < (length-srcPos); ++i) {
            setSelect(endPos+i, isSelect(srcPos+i));
        }
        // Clear the bits vacated by the shift
        selects.clear(
            endPos + length - srcPos,
            length);
    }

    @Override
    protected TopicSelections withNewLength(
        final InternalTopicSelector[] selectors,
        final MemoizedAdditions memoizedOperations) {
        // The new instance gets a fresh BitSet copied from this one's words, so the two never
        // share mutable bits.
        return new BitSetTopicSelections(
            selectors,
            BitSet.valueOf(selects.toLongArray()),
            memoizedOperations);
    }

    @Override
    protected boolean equalSelections(
        final TopicSelections other) {
        // Two bit-set instances compare their bits directly; any other kind falls back to the
        // superclass comparison.
        return other instanceof BitSetTopicSelections
            ? ((BitSetTopicSelections) other).selects.equals(selects)
            : super.equalSelections(other);
    }
}
