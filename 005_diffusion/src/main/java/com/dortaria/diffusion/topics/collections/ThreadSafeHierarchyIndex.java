/*
 * Keeps a hierarchy root in a volatile field that readers get without locking, while every
 * structural change runs under this object's monitor, applies a transformation to the current root
 * and publishes the root built from its result. With a hash index, each change copies the current
 * CopyOnWriteHashIndex, lets the transformation record nodes into the copy, and then replaces both
 * root and index, leaving the previous index unmodified. The default value sits in an
 * AtomicReference and is updated without locking by a compare-and-set retry loop.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of a {@link HierarchyIndex} suitable for a hierarchy that will be accessed by multiple threads without
 * external explicit synchronization.
 */
@ThreadSafe
final class ThreadSafeHierarchyIndex<T>
    extends AbstractHierarchyIndexImpl<T> {

  /**
   * Shared empty starting root that every instance is given by the constructor.
   */
  private static final Root EMPTY_ROOT = createRoot(Transformations.EMPTY_NODES);

  private final ThreadSafeTransformations<T> transformations;
  /**
   * Volatile so that root() sees the most recently published root without locking; assignments
   * happen only inside synchronized blocks.
   */
  @GuardedBy("this - writes only")
  private volatile Root root;
  private final AtomicReference<T> defaultValue = new AtomicReference<>();
  @GuardedBy("this")
  private CopyOnWriteHashIndex hashIndex;

  /**
   * Constructor.
   *
   * @param withHashIndex whether or not to create a hash index
   */
  ThreadSafeHierarchyIndex(
      ThreadSafeTransformations<T> transformations,
      boolean withHashIndex,
      T defaultValue) {
    this.transformations = transformations;
    root = EMPTY_ROOT;
    this.defaultValue.set(defaultValue);
    hashIndex = withHashIndex ? new CopyOnWriteHashIndex() : null;
  }

  @Override
  protected ThreadSafeTransformations<T> transformations() {
    return transformations;
  }

  @Override
  public Root root() {
    return root;
  }

  @Override
  public T getDefaultValue() {
    return defaultValue.get();
  }

  @Override
  protected T updateDefault(
      Predicate<T> shouldSet,
      UnaryOperator<T> calculateNewValue,
      UnaryOperator<T> notSetResult,
      BinaryOperator<T> setResult) {
    // Retries if another thread changed the default between the read and the compare-and-set: with
    // "a" read and "b" installed meanwhile, the CAS fails and shouldSet and calculateNewValue are
    // re-applied to "b".
    for (;;) {
      final T oldValue = defaultValue.get();
      if (!shouldSet.test(oldValue)) {
        return notSetResult.apply(oldValue);
      }
      T newValue = calculateNewValue.apply(oldValue);
      if (defaultValue.compareAndSet(oldValue, newValue)) {
        return setResult.apply(oldValue, newValue);
      }
    }
  }

  @Override
  protected void transform(Transformation transformation) {
    synchronized (this) {
      if (hashIndex != null) {
        // The transformation writes into a copy, so if it throws, neither root nor hashIndex has
        // been reassigned.
        final CopyOnWriteHashIndex newIndex = new CopyOnWriteHashIndex(hashIndex);
        root = createIndexedRootNode(transformation.apply(root, newIndex), newIndex);
        hashIndex = newIndex;
      }
      else {
        root = createRoot(transformation.apply(root, Index.NULL_INDEX));
      }
    }
  }

  @Override
  protected <R, S> R pathTransform(String path, PathTransformation<T, R, S> transformation, S state) {
    // Collects the value the transformation hands to its callback; it is read only after the
    // synchronized block ends, and stays null if the callback is never invoked.
    final Result<R> result = new Result<>();
    synchronized (this) {
      if (hashIndex != null) {
        final CopyOnWriteHashIndex newIndex = new CopyOnWriteHashIndex(hashIndex);
        // The default value is read at the moment of the transformation and passed in with the
        // path and caller state.
        root = createIndexedRootNode(
            transformation.apply(root, defaultValue.get(), newIndex, path, result::set, state),
            newIndex);
        hashIndex = newIndex;
      }
      else {
        root = createRoot(
            transformation.apply(root, defaultValue.get(), Index.NULL_INDEX, path, result::set, state));
      }
    }
    return result.value;
  }

  @NotThreadSafe
  private static final class Result<R> {
    private R value;

    void set(R v) {
      value = v;
    }
  }

  @Override
  public <V> HierarchyIndex<V> transformAndClear(Function<T, V> mapper) {
    throw new UnsupportedOperationException();
  }
}
