package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRoot;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jcip.annotations.NotThreadSafe;

/**
 * a sequence of selectors in selection order, each of which either selects or deselects.
 * Later selectors take precedence over earlier ones.
 * <p>
 * this class is not thread safe.
 */
@NotThreadSafe
public abstract class TopicSelections {
    /**
     * {@link TopicSelections} with more than this many selectors always use the cache
     * when selecting topic paths.
     */
    private static final int MEMOIZE_THRESHOLD = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.topic_selections_memoize_threshold",
        8);


    /**
     * The maximum number of add operations to cache for each TopicSelections,
     * to avoid endlessly growing structures if there is a lot of churn in the operations.
     */
    private static final int
        MEMOIZE_OPERATIONS_COUNT = Integer.getInteger(
        "diffusion.topic_selections_memoize_operations_count", 4);

    /**
     * Used by with(), which keeps no selection index, so prefix notifications are dropped.
     */
    private static final Consumer<String> IGNORE_INDEX_NOTIFICATION = s -> {};

    /**
     * used where memoized additions are not applicable; additions are performed without caching.
     */
    static final MemoizedAdditions NOT_MEMOIZED = TopicSelections::uncachedAdd;

    /**
     * shared empty selections that do not memoize additions.
     */
    public static final TopicSelections EMPTY = new LongTopicSelections(
        new InternalTopicSelector[0],
        0L,
        NOT_MEMOIZED);

    /**
     * Only copies are mutated in place. An instance reached through ensureResultWritable may hold
     * stale trailing slots until trimTail or append fixes the length.
     */
    private final InternalTopicSelector[] selectors;

    /**
     * Precomputed because instances are used as hash keys in selection caches.
     */
    private final transient int hashCode;

    /* cache of additions into these selections. can be null, in which case it is created when needed.
     */
    private MemoizedAdditions memoizedAdds;

    /**
     * Generate an empty TopicSelections.
     * <p>
     * See {@link #EMPTY} for the shared instance that does not memoize.
     * @return a selections instance with no selectors
     */
    static TopicSelections empty() {
        // A null memoizedAdds means a cache is created on first add, unlike EMPTY, which never
        // memoizes.
        return new LongTopicSelections(
            new InternalTopicSelector[0],
            0L,
            null);
    }

    /**
     * create a TopicSelections object.
     * @param events list of selector operations for each selector in order
     * @return immutable list of each selector and whether it selects or deselects
     */
    static TopicSelections create(
        List<InternalTopicSelection> events) {
        // A long holds one flag bit per selector, so more than 64 selectors need a BitSet.
        if (events.size() > Long.SIZE) {
            return BitSetTopicSelections.create(events, null);
        }
        else {
            // one bit of the long for each selector
            InternalTopicSelector[] selectors = new InternalTopicSelector[events.size()];
            long selects = 0L;
            for (int i = 0; i < events.size(); ++i) {
                InternalTopicSelection event = events.get(i);
                selectors[i] = event.getSelector();
                if (event.getSelectionType() == TopicSelection.Type.SELECT) {
                    // Bit i set means selector i selects. For example, SELECT, DESELECT, SELECT
                    // gives selects = 0b101 = 5.
                    selects = selects | (1L << i);
                }
            }

            return new LongTopicSelections(selectors, selects, null);
        }
    }

    /**
     * account the new selector into this existing sequence.
     * @param selector new selector to be added. cannot be null.
     * @param type type of selection transform
     * @return if selector includes existing selectors then
     *          return selections with additional selector.
     *          if selector is included by existing selectors
     *          then return same instance.
     */
    public final TopicSelections with(
        InternalTopicSelector selector,
        TopicSelection.Type type) {

        // Only selections are memoized; deselections always go through uncachedWith.
        if (type == TopicSelection.Type.SELECT) {
            return ensureMemoizedAdds().cache(this, selector, IGNORE_INDEX_NOTIFICATION, IGNORE_INDEX_NOTIFICATION);
        }
        else {
            return remove(selector, IGNORE_INDEX_NOTIFICATION);
        }
    }

    /**
     * Produce a new TopicSelections with the selector deselected.
     * The deselection is not memoized in the cache.
     * @param selector the selector to remove
     * @param removeFromSelectionIndex callback to tell the index not to use the removed selection
     * @return the resulting selections, which may be this instance
     */
    final TopicSelections remove(
        InternalTopicSelector selector,
        Consumer<String> removeFromSelectionIndex) {
        return uncachedWith(selector, TopicSelection.Type.DESELECT, removeFromSelectionIndex, null);
    }

    /**
     * Account the new selector into this existing event list.
     * Uses a cache if required.
     * @param selector new selector to be added. cannot be null.
     * @param addToSelectionIndex callback to notify selection
     * @param removeFromSelectionIndex callback to notify deselection
     * @return if selector includes existing selectors then
     *          return selections with additional selector.
     *          if selector is included by existing selectors
     *          then return same instance.
     */
    final TopicSelections add(
        InternalTopicSelector selector,
        Consumer<String> removeFromSelectionIndex,
        Consumer<String> addToSelectionIndex) {

        // On a cache hit, the recorded index changes are replayed to these callbacks, so callers
        // see the same notifications as on a miss.
        return ensureMemoizedAdds()
            .cache(this, selector, removeFromSelectionIndex, addToSelectionIndex);
    }

    /*
     * abstract operations. subclasses store whether each selector selects or deselects.
     */

    protected abstract boolean isSelect(int i);

    protected abstract void setSelect(
        int i,
        boolean select);

    protected void shiftLeft(
        int srcPos,
        int endPos,
        int length) {
        assert (srcPos >= endPos && length >= 0) : srcPos + ", " + endPos + ", " + length;
        // Moves length - srcPos entries down to endPos. For example, srcPos 5, endPos 2, length 6
        // moves one entry from index 5 to index 2. Entries past the new length are left as they
        // are.
        System.arraycopy(selectors, srcPos, selectors, endPos, length - srcPos);
    }

    protected abstract TopicSelections withNewLength(
        InternalTopicSelector[] selectors,
        MemoizedAdditions memoizedAdds);

    /**
     * create default memoize cache instance if it has not been initialized already.
     * @return cache instance which can update this TopicSelections object.
     */
    private MemoizedAdditions ensureMemoizedAdds() {
        // Lazily created and unsynchronised. NOT_MEMOIZED is non-null, so it is returned as is and
        // adds run uncached.
        MemoizedAdditions existing = memoizedAdds;
        if (existing != null) {
            return existing;
        }

        memoizedAdds = new MemoizedAdditionsImpl();
        return memoizedAdds;
    }

    /**
     * see {@link #add(InternalTopicSelector, Consumer, Consumer)}, but also used
     * by {@link #with(InternalTopicSelector, com.dortaria.diffusion.client.topics.TopicSelection.Type)}.
     * When used by memoize logic then removeFromSelectionIndex and addToSelectionIndex must not be null.
     *
     * @see #add(InternalTopicSelector, Consumer, Consumer)
     */
    private TopicSelections uncachedAdd(
        InternalTopicSelector selector,
        Consumer<String> removeFromSelectionIndex,
        Consumer<String> addToSelectionIndex) {

        return uncachedWith(selector, TopicSelection.Type.SELECT, removeFromSelectionIndex, addToSelectionIndex);
    }

    /**
     * combine the new selector with this existing list. no cache logic here.
     * <p>
     * Earlier selectors that the new selector is a super selector of are removed. If a later selector is a super
     * selector of the new one, the new selector is only kept if it changes the outcome.
     * @param selector the selector to add
     * @param type whether to select or deselect the new selector
     * @param removeFromSelectionIndex callback to notify when a selection should be removed from the index
     * @param addToSelectionIndex callback to notify when a selection has been inserted
     * @return a new list with the given selector
     */
    private TopicSelections uncachedWith(
        InternalTopicSelector selector,
        TopicSelection.Type type,
        Consumer<String> removeFromSelectionIndex,
        Consumer<String> addToSelectionIndex) {
        TopicSelections result = this;
        int length = selectors.length;
        boolean isSelect = type == TopicSelection.Type.SELECT;

        // if the selector is not related then do things the easy way and avoid
        // all the super selector checks
        boolean forceAppend = false;

        // Scanned from the newest entry back, because later selectors take precedence over earlier
        // ones.
        for (int i = selectors.length - 1; i >= 0; --i) {
            final InternalTopicSelector other = selectors[i];
            if (selector.isSuperSelector(other)) {
                // If no related selector was seen after index i, an equal selector with the same
                // type already decides the outcome, so nothing is added.
                if (forceAppend || isSelect(i) != isSelect || !selector.equals(other)) {
                    // overriding: remove subsector selectors.
                    int end = i + 1;
                    // i becomes the start of the run of covered entries ending at end - 1. For
                    // example, with 6 entries, a match at 4 and a run back to 2, the entry at 5
                    // moves to 2 and length becomes 6 - 3 = 3.
                    i = result.skipRedundantSelectors(selector, i, removeFromSelectionIndex);

                    // This instance is copied before its first change, so it stays unchanged for
                    // memoized entries and other holders.
                    result = ensureResultWritable(result);

                    result.shiftLeft(end, i, length);
                    length = length - (end - i);
                }
                else {
                    // the same selector with the same type is already present
                    return result.trimTail(length);
                }
            }
            else if (other.isSuperSelector(selector)) {
                // selector is covered by this superset selector.
                if (forceAppend) {
                    // a related selector was found after the superset, so the selector must be kept
                    return result.append(selector, isSelect, length, addToSelectionIndex);
                }

                // Without a related selector after the covering entry, that entry alone decides
                // the outcome, so scanning stops here.
                return result.appendOrRemoveSubSelector(selector, isSelect, i, length, addToSelectionIndex);
            }
            else {
                // A related selector that neither covers nor is covered forces the new selector to
                // be kept, since its order relative to that selector matters.
                forceAppend = forceAppend || selector.isRelated(other);
            }
        }

        int f = result.firstSelection(length);

        // leading deselections have no effect, so drop them
        if (f > 0) {
            // Deselections before the first selection cannot remove anything, so they are dropped.
            // If there are no selections at all, f equals length and everything is dropped.
            result = ensureResultWritable(result);
            result.shiftLeft(f, 0, length);
            length = length - f;
        }

        return result.appendOrRemove(selector, isSelect, forceAppend, length, addToSelectionIndex);
    }

    private int firstSelection(int length) {
        int i = 0;
        while (i < length && !isSelect(i)) {
            i++;
        }
        return i;
    }

    private TopicSelections appendOrRemove(
        InternalTopicSelector selector,
        boolean isSelect,
        boolean forceAppend,
        int length,
        Consumer<String> addToSelectionIndex) {

        // A selection is always appended. A deselection is kept only if a related selector may be
        // overridden and something remains to deselect.
        if (isSelect || (forceAppend && length > 0)) {
            // a deselection is only kept if it may override an earlier related selector
            return append(selector, isSelect, length, addToSelectionIndex);
        }
        else {
            return trimTail(length);
        }
    }

    private TopicSelections appendOrRemoveSubSelector(
        InternalTopicSelector selector,
        boolean isSelect,
        int i,
        int length,
        Consumer<String> addToSelectionIndex) {
        // A sub selector with the same type as its covering entry would change nothing.
        if (isSelect(i) != isSelect) {
            // the sub selector changes the outcome, so keep it
            return append(selector, isSelect, length, addToSelectionIndex);
        }
        else {
            return trimTail(length);
        }
    }

    private TopicSelections ensureResultWritable(
        TopicSelections result) {
        if (result == this) {
            // A full-length copy, so the shifts that follow can work in place.
            result = copyAdjustingLength(selectors.length);
        }
        return result;
    }

    /**
     * the selector at previous is a subset of the new selector.
     *  find the earlier adjacent selectors that are also subsets of the new selector.
     * @param selector new selector to be tested. cannot be null.
     * @param previous start index into this (search is in descending order)
     * @param removeFromSelectionIndex callback to remove selector from index
     * @return new start index
     */
    private int skipRedundantSelectors(
        InternalTopicSelector selector,
        int previous,
        Consumer<String> removeFromSelectionIndex) {

        // Notifies for the entry at previous itself before walking back over earlier covered
        // entries. Only selections notify.
        notifyRemovedSelection(removeFromSelectionIndex, previous, previous);

        int i;
        // Stops at the first earlier entry the new selector does not cover. The returned index is
        // the lowest entry of the covered run.
        for (i = previous; i > 0; i--) {
            if (selector.isSuperSelector(selectors[i - 1])) {
                notifyRemovedSelection(removeFromSelectionIndex, i - 1, previous);
            }
            else {
                return i;
            }
        }

        return i;
    }


    private void notifyRemovedSelection(
        Consumer<String> removeFromSelectionIndex,
        int i,
        int previous) {

        if (isSelect(i)) {
            selectors[i].forEachPathPrefix(p ->
                {
                    // A prefix leaves the index only if no selection outside the range i to
                    // previous still has it, so prefixes shared with surviving selections stay
                    // indexed.
                    if (!selectionHasEqualPathPrefix(p, i, previous + 1)) {
                        removeFromSelectionIndex.accept(p);
                    }
                });
        }
    }

    /**
     * Used to determine whether to remove an existing path prefix
     * from a selection data structure
     *
     * @param prefix the prefix to check
     * @param  excludedStart beginning of the range to exclude from the search
     * @param  excludedEnd end of the range to exclude from the search
     * @return {@code true} if this prefix still exists
     */
    private boolean selectionHasEqualPathPrefix(
        String prefix,
        int excludedStart,
        int excludedEnd) {
        Predicate<String> test = y -> prefix.equals(y);

        for (int i = 0; i < selectors.length; ++i) {
            if (i < excludedStart || i >= excludedEnd) {
                if (isSelect(i)
                    && selectors[i].hasPathPrefix(test)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An empty excluded range (0, 0) searches every selector.
     */
    boolean selectionHasEqualPathPrefix(String prefix) {
        return selectionHasEqualPathPrefix(prefix, 0, 0);
    }

    /**
     * Does not update index structure.
     * Set a selector at the last position
     * @param selector selector to add
     * @param select whether 'select' for the selector
     */
    private void setLast(
        InternalTopicSelector selector,
        boolean select) {

        // Overwrites the last array slot. Callers pass an array whose last slot is free or newly
        // allocated.
        int i = selectors.length - 1;
        selectors[i] = selector;
        setSelect(i, select);
    }

    private TopicSelections append(
        InternalTopicSelector selector,
        boolean select,
        int length,
        Consumer<String> addToSelectionIndex) {
        if (select) {
            // The index is told about prefixes before the array changes, and only for selections.
            selector.forEachPathPrefix((addToSelectionIndex::accept));
        }

        // length is below selectors.length only on a writable copy, so reusing the slot never
        // changes this instance when it is unchanged.
        // Arrays.copyOf pads with null when growing, and setLast fills that slot.
        TopicSelections result = length == selectors.length - 1 ? this : copyAdjustingLength(length + 1);
        result.setLast(selector, select);
        // Copied again so the precomputed hash reflects the final contents
        return result.copyAdjustingLength(length + 1);
    }

    private TopicSelections trimTail(int length) {
        return length == selectors.length ? this : copyAdjustingLength(length);
    }

    /**
     * create clone of this structure adjusting the length of the receiver.
     * all items beyond length are discarded. length must be within range.
     */
    private TopicSelections copyAdjustingLength(int length) {
        // Copies keep the no-memoize behaviour, and a length of 0 returns the shared EMPTY.
        if (memoizedAdds == NOT_MEMOIZED) {
            // copies keep the no-memoize behaviour
            return length == 0
                ? EMPTY
                : withNewLength(
                Arrays.copyOf(selectors, length),
                NOT_MEMOIZED);
        }
        else {
            // Other copies start with a null cache, since memoized results belong to the source
            // selections.
            return length == 0
                ? empty()
                : withNewLength(
                Arrays.copyOf(selectors, length),
                null);
        }
    }

    /**
     * create new TopicSelections object with the given array of selectors.
     * @param selectors the selectors
     * @param selectsHashCode hash code generated from a subclass of this
     * @param memoizedAdds can be null
     */
    protected TopicSelections(
        InternalTopicSelector[] selectors,
        int selectsHashCode,
        MemoizedAdditions memoizedAdds) {
        this.selectors = selectors;
        // Combines the subclass's hash of select flags with the selectors, so equal selectors with
        // different flags tend to hash apart.
        this.hashCode = selectsHashCode * 31 + Arrays.hashCode(selectors);
        this.memoizedAdds = memoizedAdds;
    }

    /**
     * evaluate each selector for the given topicName.
     * @param topicName topic name to be evaluated.
     *        no checking is done that this is a valid topic name.
     * @param cache collection of results from earlier selector evaluations. cannot be null.
     *              the confirmSelects operation may or may not be used.
     * @return true if topic matches this selection
     */
    public final boolean selects(
        String topicName,
        SelectionCache cache) {
        // With more than MEMOIZE_THRESHOLD selectors (8 by default), evaluation always goes
        // through the cache.
        if (selectors.length > MEMOIZE_THRESHOLD) {
            return cache.selects(this, topicName, this::confirmSelects);
        }
        else {
            for (int i = selectors.length - 1; i >= 0; --i) {
                InternalTopicSelector.SelectionResult cheap = selectors[i].cheapSelects(topicName);
                if (cheap == InternalTopicSelector.SelectionResult.SELECTS) {
                    return isSelect(i);
                }
                else if (cheap == InternalTopicSelector.SelectionResult.UNKNOWN) {
                    // One UNKNOWN hands the whole evaluation to the cache. confirmSelects then
                    // rescans from the newest entry, including entries already rejected here.
                    return cache.selects(this, topicName, this::confirmSelects);
                }
                else {
                    // cheap = "DOESN'T SELECT", so continue
                }
            }
            // none of the selectors selects the topic
            return false;
        }
    }

    /**
     * Called by the cache when it does not already contain a result for these selections.
     * @param cache cache used for evaluation. this is also used for the individual selectors
     * @param topicName topic name to be evaluated.
     *        no checking is done that this is a valid topic name.
     * @return true if topic matches this selection
     */
    private boolean confirmSelects(
        SelectionCache cache,
        String topicName) {
        for (int i = selectors.length - 1; i >= 0; --i) {
            InternalTopicSelector s = selectors[i];
            InternalTopicSelector.SelectionResult cheap = s.cheapSelects(topicName);
            // && binds tighter than ||, so the cache is consulted only for UNKNOWN results.
            if (cheap == InternalTopicSelector.SelectionResult.SELECTS
                || cheap == InternalTopicSelector.SelectionResult.UNKNOWN && cache.confirmSelects(s, topicName)) {
                return isSelect(i);
            }
        }

        // none of the selectors selects the topic
        return false;
    }

    public final List<InternalTopicSelection> toTopicSelectionList() {
        List<InternalTopicSelection> selectionEvents = new ArrayList<>(selectors.length);
        forEach((selector, select) ->
            {
                selectionEvents.add(
                    new InternalTopicSelection(
                    selector,
                    select ? TopicSelection.Type.SELECT : TopicSelection.Type.DESELECT));
            });
        return selectionEvents;
    }

    public final <T extends TreeNode<T>, R extends T> Set<R> selectFrom(
        TreeRoot<T> tree,
        Class<? extends R> resultClass) {

        Set<R> result = new HashSet<>();
        // Applied oldest first, so later deselections remove nodes that earlier selections added.
        for (int i = 0; i < selectors.length; ++i) {
            if (isSelect(i)) {
                selectors[i].selectFromUnordered(
                    tree,
                    resultClass,
                    result::add);
            }
            else {
                selectors[i].selectFromUnordered(
                    tree,
                    resultClass,
                    result::remove);
            }
        }

        return result;
    }

    /**
     * Consume each topic selector with its select/deselect flag.
     * @param consumer item consumer
     */
    public final void forEach(BiConsumer<InternalTopicSelector, Boolean> consumer) {
        for (int i = 0; i < selectors.length; ++i) {
            consumer.accept(selectors[i], isSelect(i));
        }
    }

    @Override
    public final int hashCode() {
        return hashCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicSelections)) {
            return false;
        }

        final TopicSelections other = (TopicSelections) o;
        // Flags are compared first, then the selector arrays.
        return equalSelections(other) && Arrays.equals(selectors, other.selectors);
    }

    protected boolean equalSelections(
        TopicSelections other) {
        for (int i = 0; i < this.selectors.length; ++i) {
            if (this.isSelect(i) != other.isSelect(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(selectors.length * 20);
        for (int i = 0; i < selectors.length; ++i) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(isSelect(i) ? '\u2714' : '\u2718'); // heavy check/cross marks
            sb.append(selectors[i]);
        }
        return sb.toString();
    }

    /**
     * memoize additions into a TopicSelections through its add operations.
     */
    @FunctionalInterface
    protected interface MemoizedAdditions extends Serializable {
        TopicSelections cache(
            TopicSelections original,
            InternalTopicSelector selector,
            Consumer<String> removeFromSelectionIndex,
            Consumer<String> addToSelectionIndex);
    }

    /**
     * LinkedHashMap keeps insertion order, so removeEldestEntry evicts the oldest inserted
     * addition, not the least recently used. At most MEMOIZE_OPERATIONS_COUNT entries (4 by
     * default) are kept.
     */
    private static final class MemoizedAdditionsImpl
        extends LinkedHashMap<InternalTopicSelector, MemoizedAdditionsImpl.Entry>
        implements MemoizedAdditions {

        private static class Entry {
            private final TopicSelections selections;
            /*
             * path prefixes removed from and added to the selection index by the addition,
             * replayed on each cache hit.
             */
            private final String[] removeFromIndex;
            private final String[] addedToIndex;

            Entry(
                TopicSelections selections,
                List<String> removed,
                List<String> added) {
                this.selections = selections;
                this.removeFromIndex = removed.toArray(new String[0]);
                this.addedToIndex = added.toArray(new String[0]);
            }
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<InternalTopicSelector, Entry> eldest) {
            // Checked after each insertion, so the map never holds more than the limit.
            return size() > MEMOIZE_OPERATIONS_COUNT;
        }

        @Override
        public TopicSelections cache(
            TopicSelections original,
            InternalTopicSelector selector,
            Consumer<String> removeFromSelectionIndex,
            Consumer<String> addToSelectionIndex) {

            // Keyed by selector only, since every cached operation is a SELECT into this same
            // original.
            Entry cached =
                computeIfAbsent(
                    selector,
                    s ->
                        {
                            List<String> removed = new ArrayList<>();
                            List<String> added = new ArrayList<>();
                            // Records prefixes instead of notifying, so the same list can be
                            // replayed to the current callbacks on every call.
                            TopicSelections selections = original.uncachedAdd(s, removed::add, added::add);
                            return new Entry(selections, removed, added);
                        });

            for (String s : cached.removeFromIndex) {
                removeFromSelectionIndex.accept(s);
            }
            for (String s : cached.addedToIndex) {
                addToSelectionIndex.accept(s);
            }
            return cached.selections;
        }
    }

    /**
     * enable memoization of additions if it was disabled with {@link #NOT_MEMOIZED}.
     */
    /* package */ void setMemoized() {
        if (memoizedAdds == NOT_MEMOIZED) {
            // A null value makes ensureMemoizedAdds create a cache on the next add.
            memoizedAdds = null;
        }
    }
}
