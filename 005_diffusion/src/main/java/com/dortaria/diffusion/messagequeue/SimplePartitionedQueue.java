/*
 * Keeps elements in a power-of-two circular array between head and tail, with indices wrapped by
 * masking with capacity minus one. Removal by cursor or partition leaves null holes in the middle,
 * and poll, peek, cursors and iterators skip them. An add that makes tail meet head calls
 * handleFull, which compacts the holes if any exist and doubles the array if not. Cursors are raw
 * array indices found by iterate with a filter (non-null, or non-null and in one classifier
 * partition), and -1 means none.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.AbstractQueue;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * A simple implementation of a partitioned queue.
 * <p>
 * This involves no locking so the queue will need to be externally synchronized for multi-thread use.
 * @param <E> for class of queue elements
 */
@NotThreadSafe
class SimplePartitionedQueue<E> extends AbstractQueue<E> implements PartitionedQueue<E> {

  /**
   * Index of the first slot of the queue.
   */
  private int head;

  /**
   * Index of the slot after the last element of the queue.
   */
  private int tail;

  /**
   * Counts non-null elements only, so it can be smaller than the slot span from head to tail when
   * holes exist.
   */
  private int size;

  private final PartitionClassifier<E> classifier;

  /** The elements. */
  private E[] elements;

  /**
   * @param classifier the partition classifier to use
   * @param queueSize   the expected number of elements, used to size the initial capacity
   */
  @SuppressWarnings("unchecked")
  SimplePartitionedQueue(PartitionClassifier<E> classifier, int queueSize) {
    this.classifier = classifier;
    // The capacity must be a power of two because mask wraps with a bitwise AND, and it is never
    // below 8.
    final int capacity = Math.max(DiffusionMath.findNextPowerOfTwo(queueSize), 8);
    elements = (E[]) new Object[capacity];
  }

  /**
   * Add element to end of queue.
   */
  @Override
  public final boolean add(E e) {
    doAdd(Objects.requireNonNull(e));
    // Tail reaching head means every slot from head round to tail is used, so room must be made
    // before the next add overwrites head.
    if (tail == head) {
      handleFull();
    }

    return true;
  }

  /**
   * Add element without check for null.
   *
   * @param e to be added
   */
  protected void doAdd(E e) {
    int t = tail;
    elements[t] = e;
    tail = mask(t + 1);
    ++size;
  }

  /**
   * Remove, and return, element at head of queue. Returns null if the queue is empty.
   */
  @Override
  public E poll() {
    // Any null slot met at the head is a hole that was never counted in size, so head moves past
    // it and the loop tries the next slot until tail is reached.
    while (true) {
      final int h = head;
      if (h == tail) {
        return null;
      }
      final E result = elements[h];
      head = mask(h + 1);
      if (result != null) {
        elements[h] = null;
        --size;
        return result;
      }
    }
  }

  @Override
  public final void clear() {
    int h = head;
    final int t = tail;
    int c = capacity();
    // The do-while clears at least one slot, so when head equals tail it walks and clears the
    // whole array once.
    do {
      elements[h] = null;
      h = mask(h + 1, c);
    } while (h != t);

    head = 0;
    tail = 0;

    // Subclasses override postClear to reset their own state, and they must still reset size.
    postClear();
  }

  /**
   * Called after the queue is cleared to reset internal state.
   */
  protected void postClear() {
    size = 0;
  }

  @Override
  public E peek() {
    // Unlike a pure read, peek moves head past leading holes, so any open iterator will then throw
    // ConcurrentModificationException.
    while (true) {
      if (head == tail) {
        return null;
      }
      final E result = elements[head];
      if (result != null) {
        return result;
      }
      head = mask(head + 1);
    }
  }

  @Override
  public final boolean offer(E e) {
    return add(e);
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public final PartitionedQueueIterator<E> iterator() {
    return ascendingIterator(this::skipNulls);
  }

  @Override
  public final PartitionedQueueIterator<E> descendingIterator() {
    return descendingIterator(this::skipNulls);
  }

  @Override
  public final PartitionedQueueIterator<E> partitionIterator(int partitionKey) {
    return ascendingIterator(partitionFilter(partitionKey));
  }

  @Override
  public PartitionedQueueIterator<E> descendingPartitionIterator(int partitionKey) {
    return descendingIterator(partitionFilter(partitionKey));
  }

  @Override
  public int headCursor() {
    return headCursor(this::skipNulls);
  }

  @Override
  public final int tailCursor() {
    return tailCursor(this::skipNulls);
  }

  @Override
  public int nextCursor(int last) {
    return nextCursor(last, this::skipNulls);
  }

  @Override
  public final int previousCursor(int last) {
    return previousCursor(last, this::skipNulls);
  }

  @Override
  public int headPartitionCursor(int partitionKey) {
    return headCursor(partitionFilter(partitionKey));
  }

  @Override
  public int tailPartitionCursor(int partitionKey) {
    return tailCursor(partitionFilter(partitionKey));
  }

  @Override
  public int nextPartitionCursor(int last, int partitionKey) {
    return nextCursor(last, partitionFilter(partitionKey));
  }

  @Override
  public int previousPartitionCursor(int last, int partitionKey) {
    return previousCursor(last, partitionFilter(partitionKey));
  }

  private int headCursor(ElementFilter<E> filter) {
    return iterate(head, filter, SimplePartitionedQueue::ascend);
  }

  private int tailCursor(ElementFilter<E> filter) {
    // The last used slot is found by masking, so with tail 0 and capacity 8 the search starts at
    // 7.
    return iterate(mask(tail - 1), filter, SimplePartitionedQueue::descend);
  }

  private int nextCursor(int last, ElementFilter<E> filter) {
    return iterate(ascend(this, last), filter, SimplePartitionedQueue::ascend);
  }

  private int previousCursor(int last, ElementFilter<E> filter) {
    return iterate(descend(this, last), filter, SimplePartitionedQueue::descend);
  }

  /**
   * Walks from first in the advancer's direction while the index stays inside head..tail and
   * returns the first index the filter accepts, or -1 once the walk leaves that range.
   */
  private int iterate(int first, ElementFilter<E> filter, Advancer advancer) {
    for (int c = first; isValid(c); c = advancer.advance(this, c)) {
      E e = elements[c];
      if (filter.accept(e)) {
        return c;
      }
    }
    return -1;
  }

  @Override
  public final E getAtCursor(int cursor) {
    // There is no range check, so the cursor must come from one of the cursor methods.
    return elements[cursor];
  }

  @Override
  public final void setAtCursor(int cursor, E e) {
    // The default checkReplacement rejects null, so set cannot create a hole that size would not
    // account for.
    elements[cursor] = checkReplacement(elements[cursor], e);
  }

  @Override
  public E removeAtCursor(int cursor) {
    final E e = elements[cursor];
    // Removing an existing hole returns null and leaves size unchanged.
    if (e != null) {
      elements[cursor] = null;
      --size;
    }
    return e;
  }

  @Override
  public final void removeBefore(int newHead, Consumer<E> consumer) {
    removeBefore(newHead, null, (e, x) -> {consumer.accept(e); return null;});
  }

  @Override
  public <T> T removeBefore(int cursor, T initial, BiFunction<E, T, T> reducer) {
    // The partition comes from the element at the cursor, so that slot must hold an element. That
    // element is kept, and only earlier elements of its partition are removed.
    ElementFilter<E> filter = partitionFilter(partitionFor(getAtCursor(cursor)));
    T result = initial;
    // Walks backwards toward head, so the reducer sees the newest matching element first.
    for (int c = previousCursor(cursor, filter); c != -1; c = previousCursor(c, filter)) {
      result = reducer.apply(elements[c], result);
      elements[c] = null;
      --size;
    }
    return result;
  }

  @Override
  public void removePartition(int partitionKey, Consumer<E> consumer) {
    ElementFilter<E> filter = partitionFilter(partitionKey);
    for (int c = head; isValid(c); c = ascend(this, c)) {
      E e = elements[c];
      if (filter.accept(e)) {
        consumer.accept(e);
        elements[c] = null;
        --size;
      }
    }
  }

  @Override
  public void forEachPartition(PartitionConsumer<E> consumer) {
    // In descending order, computeIfAbsent keeps the first element seen per partition, which is
    // the newest one.
    Map<Integer, E> used = new HashMap<>();

    descendingIterator().forEachRemaining(e ->
            used.computeIfAbsent(classifier.partitionFor(e), k -> e));

    // The consumer gets each partition key, the cursor of its newest element and that element, in
    // HashMap order.
    used.forEach((k, v) -> consumer.accept(k, tailPartitionCursor(k), v));
  }

  protected final int capacity() {
    return elements.length;
  }

  protected final int head() {
    return head;
  }

  protected final int tail() {
    return tail;
  }

  protected final int partitionFor(E e) {
    return classifier.partitionFor(e);
  }

  protected final int mask(int p) {
    return mask(p, capacity());
  }

  private static int mask(int index, int capacity) {
    // For example, with capacity 8, -1 & 7 gives 7 and 9 & 7 gives 1.
    return index & (capacity - 1);
  }

  @SuppressWarnings("unused")
  private static final class EmptyPartitionedQueueIterator<E> implements PartitionedQueueIterator<E> {
    /**
     * The iterator holds no state, so one instance is shared and cast to any element type.
     */
    private static final EmptyPartitionedQueueIterator<Object> EMPTY_ITERATOR = new EmptyPartitionedQueueIterator<>();

    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public E next() {
      throw new NoSuchElementException();
    }

    @Override
    public void remove() {
      throw new IllegalStateException();
    }

    @Override
    public void set(E e) {
      throw new IllegalStateException();
    }
  }

  protected static final <T> PartitionedQueueIterator<T> emptyPartitionedQueueIterator() {
    return (PartitionedQueueIterator<T>)EmptyPartitionedQueueIterator.EMPTY_ITERATOR;
  }

  @FunctionalInterface
  protected interface ElementFilter<E> {
    boolean accept(E element);
  }

  private boolean skipNulls(E e) {
    return e != null;
  }

  protected final ElementFilter<E> partitionFilter(int partitionKey) {
    return e -> e != null && partitionKey == partitionFor(e);
  }

  @FunctionalInterface
  protected interface Advancer {
    int advance(SimplePartitionedQueue<?> queue, int cursor);
  }

  private PartitionedQueueIterator<E> ascendingIterator(ElementFilter<E> filter) {
    return new IteratorImpl(head, SimplePartitionedQueue::ascend, filter);
  }

  private PartitionedQueueIterator<E> descendingIterator(ElementFilter<E> filter) {
    return new IteratorImpl(mask(tail - 1), SimplePartitionedQueue::descend, filter);
  }

  private static int ascend(SimplePartitionedQueue<?> queue, int cursor) {
    return mask(cursor + 1, queue.capacity());
  }

  private static int descend(SimplePartitionedQueue<?> queue, int cursor) {
    return mask(cursor - 1, queue.capacity());
  }

  protected final class IteratorImpl implements PartitionedQueueIterator<E> {

    /**
     * These are snapshots of head and tail. Add, poll, clear, a resize or peek skipping holes all
     * move them, while removeAtCursor does not, so the iterator's own remove and set stay allowed.
     */
    private final int originalTail;
    private final int originalHead;
    private final Advancer advancer;
    private final ElementFilter<E> filter;
    private int cursor;
    private int lastRet = -1;

    IteratorImpl(int initialCursor, Advancer advancer, ElementFilter<E> filter) {
      assert initialCursor >= 0;
      originalTail = tail;
      originalHead = head;
      cursor = initialCursor;
      this.advancer = advancer;
      this.filter = filter;
    }

    private boolean cursorValid() {
      if (originalTail != tail || head != originalHead) {
        throw new ConcurrentModificationException();
      }
      return isValid(cursor);
    }

    @Override
    public boolean hasNext() {
      // Rejected slots are skipped by moving the cursor here, so repeated hasNext calls do not
      // redo the scan.
      while (cursorValid()) {
        if (filter.accept(elements[cursor])) {
          return true;
        }
        cursor = advancer.advance(SimplePartitionedQueue.this, cursor);
      }
      return false;
    }

    @Override
    public E next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      lastRet = cursor;
      cursor = advancer.advance(SimplePartitionedQueue.this, cursor);
      return getAtCursor(lastRet);
    }

    private void checkCanChange() {
      if (lastRet == -1) {
        throw new IllegalStateException("next() not called");
      }
      // Remove nulls the slot, so a second remove or a set after remove is detected here.
      if (elements[lastRet] == null) {
        throw new IllegalStateException("remove() already called");
      }
    }

    @Override
    public void remove() {
      checkCanChange();
      removeAtCursor(lastRet);
    }

    @Override
    public void set(E e) {
      checkCanChange();
      setAtCursor(lastRet, e);
    }
  }

  private boolean isValid(int i) {
    // Compares the offset from head with the used span. With capacity 8, head 6 and tail 2 the
    // span is 4, so index 7 (offset 1) is valid and index 3 (offset 5) is not. When head equals
    // tail nothing is valid.
    return mask(i - head) < mask(tail - head);
  }


  private void handleFull() {
    assert head == tail;

    // Fewer elements than slots means holes exist, so compacting frees room without growing the
    // array.
    if (size < capacity()) {
      drainNulls();
    } else {
      doubleCapacity();
    }
  }

  private void drainNulls() {
    final int h = head;
    // Resetting tail and size lets doAdd re-append the survivors from head onward. Writes never
    // pass the slot being read, so no unread element is overwritten.
    tail = h;              // Discards all the nulls.
    postClear();
    E[] es = elements;
    int l = capacity();
    for (int i = h; i < l; ++i) {
      E e = es[i];
      if (e != null) {
        doAdd(e);
      }
    }
    for (int i = 0; i < h; ++i) {
      E e = es[i];
      if (e != null) {
        doAdd(e);
      }
    }

    // Slots from the new tail round to head still hold stale references after compaction. For
    // example, capacity 8, head 0 and 2 holes leave tail 6, so slots 6 and 7 are cleared.
    for (int i = tail; i != head; i = mask(i + 1)) {
      es[i] = null;
    }
  }

  /**
   * Increases length of internal arrays by doubling them.
   */
  protected void doubleCapacity() {
    final int oldCapacity = capacity();
    // At 1 << 30 the shift gives a negative value, which signals that the array cannot grow
    // further.
    final int newCapacity = oldCapacity << 1;
    if (newCapacity < 0) {
      throw new IllegalStateException("Sorry, queue too big");
    }
    final int oldHead = head;
    final int lengthToEnd = oldCapacity - oldHead;

    Object[] newElements = new Object[newCapacity];
    // The part from head to the end keeps its indices and the wrapped part follows it. With
    // capacity 8 and head 3, slots 3..7 stay and 0..2 move to 8..10.
    System.arraycopy(elements, oldHead, newElements, oldHead, lengthToEnd);
    System.arraycopy(elements, 0, newElements, oldHead + lengthToEnd, oldHead);

    elements = (E[]) newElements;
    // A full queue held oldCapacity slots, so tail sits that far past head, for example 3 + 8 =
    // 11.
    tail = oldHead + oldCapacity;
  }

  /**
   * Can be overridden by subclasses to change behaviour.
   * @param current value
   * @param e       new value
   * @return replacement value
   */
  protected E checkReplacement(E current, E e) {
    return Objects.requireNonNull(e);
  }

  @SuppressWarnings("unchecked")
  Object [] getElements() {
    // Returns the live backing array, not a copy.
    return elements;
  }
}
