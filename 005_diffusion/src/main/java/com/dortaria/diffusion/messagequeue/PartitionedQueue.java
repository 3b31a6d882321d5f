package com.dortaria.diffusion.messagequeue;

import java.util.Iterator;
import java.util.Queue;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A queue where individual partitions of the queue can be addressed. Partitions are identified by integer keys, and
 * iterators can iterate over individual partitions. The partition for any element within the queue is determined
 * explicitly by a supplied {@link PartitionClassifier} specified when the queue is constructed. {@code set()} must be
 * called with elements that are in the same partition as the element being replaced.
 * <p>
 * <b>Note:</b> Any change to an element of the queue is done via the {@link #setAtCursor(int, Object)} method (or the
 * iterator's {@link PartitionedQueueIterator#set(Object)} method).
 * <p>
 * Cursors in a {@link PartitionedQueue} identify the element position within the queue (e.g. some index) allowing
 * client queues to track pointers into the queue more efficiently and to avoid the overhead of copying elements into
 * temporary queues.
 * <p>
 * <b>Note:</b> Only one level of partitioning is supported, cursors do not identify their partition.
 * <p>
 * The validity of cursors and the elements they reference may change as the queue is modified. Specifically, the
 * value of a cursor becomes invalid when the element it references is removed from the queue.
 * <p>
 * If a reference needs to be retained to an element after the removal of the underlying element (or the cursor is
 * invalidated otherwise) then that reference should be explicitly copied. The cursor should <b>not</b> be relied upon
 * to maintain access to an invalidated element.
 *
 * @param <E> The element class
 */
public interface PartitionedQueue<E> extends Queue<E> {

    /**
     * Value used to indicate that an element is not present, e.g. In a cursor test
     */
    int NO_ELEMENT = ~0;

    /**
     * Iterator over the queue, remove is supported with caution.
     *
     * @see Queue#remove()
     */
    @Override
    PartitionedQueueIterator<E> iterator();

    /**
     * Descending iterator over the queue, remove is supported with caution.
     *
     * @see Queue#remove()
     */
    PartitionedQueueIterator<E> descendingIterator();

    /**
     * Iterator over a partition, remove is supported with caution. See {@link #remove()}
     *
     * @param partitionKey The partition iff the partition exists, empty iterator otherwise
     * @return the iterator
     */
    PartitionedQueueIterator<E> partitionIterator(int partitionKey);

    /**
     * Descending iterator over a partition, remove is supported with caution. See {@link #remove()}
     *
     * @param partitionKey The partition iff the partition exists, empty iterator otherwise
     * @return the iterator
     */
    PartitionedQueueIterator<E> descendingPartitionIterator(int partitionKey);

    /**
     * @return The cursor for the queue's head, will return NO_ELEMENT if there are no elements.
     * @see #NO_ELEMENT
     * @see #tailCursor()
     */
    int headCursor();

    /**
     * Return a cursor that points to the last element in the queue, or a cursor that doesn't point to any element.
     * Calling {@link #poll()}, {@link #remove()} or {@link #removeAtCursor(int)} on the tail cursor will invalidate
     * the cursor (its value may be re-used).
     *
     * @return the cursor
     * @see #headCursor()
     * @see #NO_ELEMENT
     */
    int tailCursor();

    /**
     * @param cursor Assumed to be a current cursor such that {@code checkElement(cursor)}.
     * @return Either NO_ELEMENT or the next cursor position that in the queue.
     * @see #NO_ELEMENT
     * @see #tailCursor()
     */
    int nextCursor(int cursor);

    /**
     * @param cursor Assumed to be a current cursor such that {@code checkElement(cursor)}.
     * @return Either NO_ELEMENT or the previous cursor position that in the queue
     * @see #NO_ELEMENT
     * @see #tailCursor()
     */
    int previousCursor(int cursor);

    /**
     * @param partitionKey The partition key
     * @return The head partition cursor, or {@link PartitionedQueue#NO_ELEMENT} if the partition does not exist
     * @see {@link #headCursor()} {@link #tailCursor()} {@link #NO_ELEMENT}
     */
    int headPartitionCursor(int partitionKey);

    /**
     * @param partitionKey The partition key
     * @return The tail partition cursor, or {@link PartitionedQueue#NO_ELEMENT} if the partition does not exist
     * @see {@link #headCursor()} {@link #tailCursor()} {@link #NO_ELEMENT}
     */
    int tailPartitionCursor(int partitionKey);

    /**
     * @param cursor The first cursor, e.g. as returned by {@link #headPartitionCursor(int)}
     * @param partitionKey The partition key, or {@link PartitionedQueue#NO_ELEMENT} for any partition
     * @return the first cursor after cursor for the partition, or {@link PartitionedQueue#NO_ELEMENT} if none
     * @see {@link #headCursor()} {@link #tailCursor()} {@link #NO_ELEMENT}
     */
    int nextPartitionCursor(int cursor, int partitionKey);

    /**
     * @param cursor The first cursor, e.g. as returned by {@link #tailPartitionCursor(int)}
     * @param partitionKey The partition key, or {@link PartitionedQueue#NO_ELEMENT} for any partition
     * @return the first cursor before cursor for the partition, or {@link PartitionedQueue#NO_ELEMENT} if none
     * @see {@link #headCursor()} {@link #tailCursor()} {@link #NO_ELEMENT}
     */
    int previousPartitionCursor(int cursor, int partitionKey);

    /**
     * Get the element for cursor.
     *
     * @param cursor Assumed to be a current cursor such that {@code checkElement(cursor)} or NO_ELEMENT
     * @return The element for cursor, or null if the cursor doesn't point to a valid element anymore.
     * @see #NO_ELEMENT
     */
    E getAtCursor(int cursor);

    /**
     * Set the element for cursor. {@code eq(getAtCursor(cursor).partitionFor(), e.partitionFor())} must be true.
     *
     * @param cursor Normally equal to one of the cursor values obtained using {@code headCursor()},
     *        {@code tailCursor()}, {@code previousCursor()} or {@code nextCursor()}.
     * @param e The element, which must satisfy {@code partitionFor(e) = partitionFor(getAtCursor(cursor)}.
     */
    void setAtCursor(int cursor, E e);

    /**
     * Remove the element for cursor
     *
     * @param cursor Assumed to be a current cursor such that {@code checkElement(cursor)}.
     * @return The element for cursor, or null if the cursor doesn't point to an element anymore.
     * @see #NO_ELEMENT
     */
    E removeAtCursor(int cursor);

    /**
     * Remove all elements before cursor (but not cursor).
     *
     * @param cursor The cursor
     * @param consumer The remove callback, which is called after the element has been removed.
     */
    void removeBefore(int cursor, Consumer<E> consumer);

    /**
     * Remove all elements before cursor (but not cursor), reducing the removed elements to a single value.
     *
     * @param cursor The cursor
     * @param initial The initial value for the reduction
     * @param reducer Combines each removed element with the result so far
     * @return The result of the reduction
     */
    <T> T removeBefore(int cursor, T initial, BiFunction<E, T, T> reducer);

    /**
     * Remove all the elements in a partition. Does nothing if the partition does not exist.
     *
     * @param partitionKey The partition
     * @param consumer The remove callback, which is called after the element has been removed.
     */
    void removePartition(int partitionKey, Consumer<E> consumer);

    /**
     * Iterate over each partition.
     *
     * @param consumer Called with the key, tail cursor and tail element of each partition
     */
    void forEachPartition(PartitionConsumer<E> consumer);

    /**
     * Functional interface for partition classification.
     */
    @FunctionalInterface
    interface PartitionClassifier<E> {
        /**
         * @param e The element
         * @return The elements partition key
         */
        int partitionFor(E e);
    }

    /**
     * Iterator interface for {@link PartitionedQueue}. Satisfies {@link Iterator} obligations with an additional
     * {@link #set(Object)} method to support in-place element changes.
     *
     * @param <E> The element type
     */
    interface PartitionedQueueIterator<E> extends Iterator<E> {
        /**
         * Set the current element.
         *
         * @param p The new element, with partition equal to the existing element
         */
        void set(E p);
    }

    /**
     * Functional interface for a {@link PartitionedQueue} partition consumer.
     */
    @FunctionalInterface
    interface PartitionConsumer<E> {
        /**
         * @param partitionKey The partition key
         * @param tailCursor The tail cursor for the partition
         * @param tailValue The tail element for the partition, may be null
         */
        void accept(int partitionKey, int tailCursor, E tailValue);
    }
}
