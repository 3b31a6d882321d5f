package com.dortaria.diffusion.queues;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A double ended queue held in a circular array that, unlike
 * {@link java.util.ArrayDeque}, allows an element to be replaced by its
 * position from the head. Null elements are not allowed.
 *
 * This class is NOT synchronised.
 *
 * @param <E> the element type
 */
public class ArrayDequeExtended<E> extends AbstractCollection<E> implements Serializable {

  private static final long serialVersionUID = 1L;

  private Object[] elements = new Object[16];
  /** The index of the head element. */
  private int head;
  /** The number of elements. */
  private int count;

  @Override
  public int size() {
    return count;
  }

  @Override
  public void clear() {
    Arrays.fill(elements, null);
    head = 0;
    count = 0;
  }

  @Override
  public boolean add(E element) {
    addLast(element);
    return true;
  }

  /**
   * Adds an element at the tail.
   * @param element the element
   * @return true
   */
  public boolean offer(E element) {
    return add(element);
  }

  /**
   * Adds an element at the tail.
   * @param element the element
   */
  public void addLast(E element) {
    ensureSpace(element);
    elements[index(count)] = element;
    count++;
  }

  /**
   * Adds an element at the head.
   * @param element the element
   */
  public void addFirst(E element) {
    ensureSpace(element);
    head = (head - 1 + elements.length) % elements.length;
    elements[head] = element;
    count++;
  }

  /**
   * @return the head element, removed, or null if empty
   */
  public E poll() {
    return pollFirst();
  }

  /**
   * @return the head element, removed, or null if empty
   */
  public E pollFirst() {
    if (count == 0) {
      return null;
    }
    final E element = elementAt(0);
    elements[head] = null;
    head = index(1);
    count--;
    return element;
  }

  /**
   * @return the tail element, removed, or null if empty
   */
  public E pollLast() {
    if (count == 0) {
      return null;
    }
    final E element = elementAt(count - 1);
    elements[index(count - 1)] = null;
    count--;
    return element;
  }

  /**
   * @return the head element or null if empty
   */
  public E peek() {
    return peekFirst();
  }

  /**
   * @return the head element or null if empty
   */
  public E peekFirst() {
    return count == 0 ? null : elementAt(0);
  }

  /**
   * @return the tail element or null if empty
   */
  public E peekLast() {
    return count == 0 ? null : elementAt(count - 1);
  }

  /**
   * Replaces the element at a position.
   * @param element the new element
   * @param position the position from the head, 0 being the head
   * @return the element replaced
   * @throws IndexOutOfBoundsException if there is no element at the position
   */
  public E set(E element, int position) {
    if (element == null) {
      throw new NullPointerException();
    }
    if (position < 0 || position >= count) {
      throw new IndexOutOfBoundsException("Position " + position + " of " + count);
    }
    final E previous = elementAt(position);
    elements[index(position)] = element;
    return previous;
  }

  @Override
  public Iterator<E> iterator() {
    return new Itr(false);
  }

  /**
   * @return an iterator from the tail to the head
   */
  public Iterator<E> descendingIterator() {
    return new Itr(true);
  }

  private int index(int position) {
    return (head + position) % elements.length;
  }

  @SuppressWarnings("unchecked")
  private E elementAt(int position) {
    return (E) elements[index(position)];
  }

  private void ensureSpace(E element) {
    if (element == null) {
      throw new NullPointerException();
    }
    if (count == elements.length) {
      final Object[] grown = new Object[elements.length * 2];
      for (int i = 0; i < count; i++) {
        grown[i] = elements[index(i)];
      }
      elements = grown;
      head = 0;
    }
  }

  /**
   * Iterates by position, so replacing elements with {@link #set} while
   * iterating is allowed.
   */
  private final class Itr implements Iterator<E> {
    private final boolean descending;
    private int next;

    Itr(boolean descending) {
      this.descending = descending;
      next = descending ? count - 1 : 0;
    }

    @Override
    public boolean hasNext() {
      return descending ? next >= 0 : next < count;
    }

    @Override
    public E next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      final E element = elementAt(next);
      next += descending ? -1 : 1;
      return element;
    }
  }
}
