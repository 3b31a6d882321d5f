package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * An implementation of {@link PartitionedQueue} with indexes to support fast access to the elements of each
 * partition.
 *
 */
@NotThreadSafe
class IndexedPartitionedQueue<E> extends SimplePartitionedQueue<E> {

    /**
     * An offset added to the partition key before it is used as a key of the tail map.
     */
    private static final int PARTITION_TAIL_KEY_OFFSET = 2;

    private static final float LOAD_FACTOR =
        ConfigurationUtils.getFloatSystemProperty("diffusion.indexed_partitioned_queue.load_factor", 0.75f);

    /** Stores the previous index for each partition */
    private int[] partitionPrevious;

    /** Stores the tail index for each partition */
    private final TailMap partitionTail = new TailMap(4, LOAD_FACTOR);

    /**
     * Constructor
     *
     * @param classifier the partition classifier
     * @param numElements the number of elements to start with
     */
    IndexedPartitionedQueue(PartitionClassifier<E> classifier, int numElements) {
        super(classifier, numElements);
        // partitionPrevious is indexed by the same slots as the element array, so its length must
        // always equal capacity(). postClear asserts this, and doubleCapacity rebuilds it.
        partitionPrevious = new int[capacity()];
    }

    /**
     * Return the cursor value just before the head, used to mark the end of a partition link
     *
     * @return the invalid cursor
     */
    private int invalid() {
        // This is the slot just before the head. For example, with capacity 16 and head 0 it is
        // 15.
        return mask(head() - 1);
    }

    /**
     * Is this the end of a partition, given the partition link provided
     *
     * @param referent the cursor for the element we are examining
     * @param referee the cursor for the element pointed to by the {@code referent}
     * @return true if the {@code referee} is not before the {@code referent}, so the partition has no more elements
     */
    private boolean isPartitionEnd(int referent, int referee) {
        // An end is signified by the previous pointer not pointing before the referent
        int head = head();
        // Both cursors are measured as distances from the head. A live previous link always points
        // strictly earlier, so a link at or after the referent ends the chain. For example, with
        // head 3, referent 5 and referee 7, the distances are 2 and 4, so the chain ends.
        return mask(referent - head) <= mask(referee - head);
    }

    @Override
    protected void doAdd(E e) {
        // The tail is read before super.doAdd advances it, so t is the slot the new element will
        // occupy.
        int t = tail();
        int partitionTailKey = partitionTailKey(partitionFor(e));
        int index = partitionTail.indexOf(partitionTailKey);
        // A negative index means the partition has no tail yet. The new element starts its chain
        // with an invalid previous link.
        if (index < 0) {
            partitionTail.indexInsert(index, partitionTailKey, t);
            partitionPrevious[t] = invalid();
        }
        else {
            // The old tail becomes this element's previous link, and t becomes the new tail.
            partitionPrevious[t] = partitionTail.indexReplace(index, t);
        }
        super.doAdd(e);
    }

    @Override
    public E poll() {
        E result = super.poll();

        if (result != null) {
            updatePartitionTailAfterPoll(result);
        }
        return result;
    }

    /**
     * Remove the partition tail entry if the polled element was the last element of its partition.
     *
     * @param result the element being removed
     */
    protected void updatePartitionTailAfterPoll(E result) {
        int partitionTailKey = partitionTailKey(partitionFor(result));
        int index = partitionTail.indexOf(partitionTailKey);
        // After the poll, head()-1 is the slot just vacated. If that slot was the partition's
        // tail, the partition is now empty.
        if (partitionTail.indexGet(index) == mask(head() - 1)) {
            partitionTail.indexRemove(index);
        }
    }

    @Override
    protected void postClear() {
        super.postClear();
        partitionTail.clear();
        assert partitionPrevious.length == capacity();
    }

    @Override
    public PartitionedQueueIterator<E> descendingPartitionIterator(int partitionKey) {
        int index = partitionTail.indexOf(partitionTailKey(partitionKey));
        if (index < 0) {
            return emptyPartitionedQueueIterator();
        }

        return new IteratorImpl(partitionTail.indexGet(index), (q, cursor) -> {
            int p = partitionPrevious[cursor];

            // Returning invalid() ends the iterator once the chain stops pointing backwards.
            return isPartitionEnd(cursor, p) ? invalid() : p;
        }, partitionFilter(partitionKey));
    }

    @Override
    public int tailPartitionCursor(int partitionKey) {
        int index = partitionTail.indexOf(partitionTailKey(partitionKey));
        return (index >= 0) ? partitionTail.indexGet(index) : NO_ELEMENT;
    }

    @Override
    public int previousPartitionCursor(int last, int partitionKey) {
        int cursor = last;
        // partitionKey is ignored because the chain already stays within one partition. Removed
        // slots, which read as null, are skipped.
        int p = partitionPrevious[cursor];
        while (!isPartitionEnd(cursor, p)) {
            cursor = p;
            if (getAtCursor(cursor) != null) {
                return cursor;
            }
            p = partitionPrevious[cursor];
        }
        return NO_ELEMENT;
    }

    private int previousPartitionCursor(int cursor) {
        return previousPartitionCursor(cursor, NO_ELEMENT);
    }

    @Override
    public E removeAtCursor(int cursor) {
        E e = super.removeAtCursor(cursor);

        if (e != null) {
            int partitionTailKey = partitionTailKey(partitionFor(e));
            int index = partitionTail.indexOf(partitionTailKey);

            int pt = partitionTail.indexGet(index);
            // Only the tail is held in the map. Removing a middle element leaves the chain intact,
            // and its null slot is skipped later.
            if (pt == cursor) {
                // Replace with the previous partition link
                int ptNext = previousPartitionCursor(cursor);
                if (ptNext == NO_ELEMENT) {
                    partitionTail.indexRemove(index);
                }
                else {
                    partitionTail.indexReplace(index, ptNext);
                }
            }
        }
        return e;
    }

    @Override
    public <T> T removeBefore(int cursor, T initial, BiFunction<E, T, T> reducer) {
        T result = initial;
        int c = previousPartitionCursor(cursor);
        while (c != NO_ELEMENT) {
            result = reducer.apply(super.removeAtCursor(c), result);

            c = previousPartitionCursor(c);
        }
        // This cuts the chain at cursor, so the removed elements are no longer reachable from it.
        partitionPrevious[cursor] = invalid();
        return result;
    }

    @Override
    public void removePartition(int partitionKey, Consumer<E> consumer) {
        int partitionTailKey = partitionTailKey(partitionKey);
        int index = partitionTail.indexOf(partitionTailKey);
        if (index >= 0) {
            int tail = partitionTail.indexGet(index);
            // The map entry is removed before the chain is walked, so the partition is gone even
            // if the consumer throws partway.
            partitionTail.indexRemove(index);
            consumer.accept(super.removeAtCursor(tail));
            int c = previousPartitionCursor(tail);
            while (c != NO_ELEMENT) {
                consumer.accept(super.removeAtCursor(c));
                c = previousPartitionCursor(c);
            }
        }
    }

    @Override
    protected void doubleCapacity() {
        int n = capacity();
        super.doubleCapacity();
        int p = head();
        int[] pp = new int[n << 1];
        // Slots from head to the old capacity keep their indices.
        reindex(partitionPrevious, pp, p, n, p, n, 0);
        // Wrapped slots 0 to head-1 move up by the old capacity. For example, with capacity 16 and
        // head 10, slots 0 to 9 become 16 to 25.
        reindex(partitionPrevious, pp, p, n, 0, p, n);
        partitionPrevious = pp;
        // Tail indices that wrapped around the old array are moved up by the old capacity
        partitionTail.offsetValues(p, n);
    }

    private void reindex(int[] oldPartitionNext, int[] newPartitionNext, int head, int oldLimit, int start, int end,
            int offset) {

        for (int i = start; i < end; ++i) {
            int nextIndex = oldPartitionNext[i];
            int v;
            // A link that is not before i becomes invalid. A link into the wrapped part is shifted
            // by oldLimit, the same as its target element.
            if (mask(i - nextIndex) > mask(i - head)) {
                v = invalid();
            }
            else if (nextIndex < head) {
                v = oldLimit + nextIndex;
            }
            else {
                v = nextIndex;
            }
            newPartitionNext[i + offset] = v;
        }
    }

    @Override
    public void forEachPartition(PartitionConsumer<E> consumer) {
        // The offset is subtracted so that consumers see the same keys that were passed in.
        partitionTail.forEachSafe((k, v) -> consumer.accept(k - PARTITION_TAIL_KEY_OFFSET, v, getAtCursor(v)));
    }

    @Override
    protected E checkReplacement(E p, E e) {
        int oldPartition = partitionFor(p);
        // A null replacement throws NullPointerException. A change of partition is refused because
        // chains and tails are kept per partition.
        int newPartition = partitionFor(Objects.requireNonNull(e));
        if (newPartition != oldPartition) {
            throw new IllegalArgumentException("Cannot change partition from " + oldPartition + " to " + newPartition);
        }
        return e;
    }

    private static int partitionTailKey(int partition) {
        // forEachPartition subtracts the same offset. For example, partition -1 is stored under
        // key 1.
        return partition + PARTITION_TAIL_KEY_OFFSET;
    }
}
