package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;

/**
 * Superclass for eg CompositeTopicMetrics.
 * 
 * @param <S> The concrete type of the delegates.
 */
abstract class AbstractCompositeMetrics<S> {
  /**
   * The array is held as given, not copied; the difference methods expect it to be in comparator
   * order.
   */
  private final S[] delegates;

  protected AbstractCompositeMetrics(S[] delegates) {
    this.delegates = delegates;
  }
  
  protected final S[] delegates() {
    return delegates;
  }
  
  /**
   * Equality and hash depend on the delegates in order, so two composites of different subclasses
   * with the same delegates are equal.
   */
  @Override
  public final int hashCode() {
    return Arrays.hashCode(delegates());
  }
  
  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof AbstractCompositeMetrics)) {
      return false;
    }
    AbstractCompositeMetrics<?> other = (AbstractCompositeMetrics<?>)o;
    return Arrays.equals(delegates(), other.delegates());
  }

  /**
   * This is similar to a merge operation. We iterate the delegates in this and
   * subtract the delegates in b.
   * 
   * @param first The collection of this
   * @param onlyInA Called for all the members of this that do not correspond to 
   *  the members in b. This includes composite type. Callers should be prepared
   *  to unwrap these
   * @param second The collection of b
   * @param onlyInB Called for all the members of b that do not correspond to the
   *  members in this. This includes composite types.
   * @param comparator The comparator used to order the delegates
   */
  static <C, T extends C, S extends C> void applyToDifference(
      T first,
      Consumer<C> onlyInA,
      T second,
      Consumer<C> onlyInB, Comparator<S> comparator) {
    // There are four cases, depending on which side is a composite; both-composite uses the merge
    // and mixed cases use the single-item scan.
    if (first instanceof AbstractCompositeMetrics) {
      AbstractCompositeMetrics<S> cf = (AbstractCompositeMetrics<S>)first;
      if (second instanceof AbstractCompositeMetrics) {
        AbstractCompositeMetrics<S> cs = (AbstractCompositeMetrics<S>)second;
        applyToDifference(
            cf.delegates(),
            onlyInA,
            cs.delegates(),
            onlyInB,
            comparator);
      }
      else {
        applyToDifference(
            cf.delegates(),
            onlyInA,
            (S)second,
            onlyInB,
            comparator);
      }
    }
    else {
      if (second instanceof AbstractCompositeMetrics) {
        AbstractCompositeMetrics<S> cs = (AbstractCompositeMetrics<S>)second;
        // The roles are swapped so the composite is on the left, so the consumers are swapped with
        // them to keep each item reported to its own side.
        applyToDifference(
            (S[])cs.delegates(),
            onlyInB,
            (S)first,
            onlyInA,
            comparator);
      }
      else {
        // Two plain metrics: equal ones produce no calls, otherwise each is reported to its own
        // side.
        if (!first.equals(second)) {
          onlyInA.accept(first);
          onlyInB.accept(second);
        }
      }
    }
  }
  
  // here we do a kind of merge operation. we know that the delegate arrays
  // are sorted by the same comparator and essentially we're iterating them in
  // parallel until one runs out of elements. then we take the remaining array
  // elements(if any) that we hit and apply them to the consumer.
  //
  // note this works with any number of deltas.
  private static <C, S extends C> void applyToDifference(
      S[] left,
      Consumer<C> onlyInA,
      S[] right,
      Consumer<C> onlyInB, Comparator<S> comparator) {
    // Example: left [a, c] and right [b, c'], where c' has c's collector name but is not equal,
    // give a, c to onlyInA and b, c' to onlyInB.
    int i = 0;
    int j = 0;
    while (true) {
      // Stops when either side runs out, and the tail loops report what remains of the other.
      if (i == left.length || j == right.length) {
        break;
      }
      S leftItem = left[i];
      S rightItem = right[j];
      int cmp = comparator.compare(leftItem, rightItem);
      if (cmp < 0) {
        onlyInA.accept(leftItem);
        ++i;
      }
      else if (cmp > 0) {
        onlyInB.accept(rightItem);
        ++j;
      }
      else {
        // The same comparator position but unequal content counts as a difference on both sides.
        if (!leftItem.equals(rightItem)) {
          onlyInA.accept(leftItem);
          onlyInB.accept(rightItem);
        }
        ++i;
        ++j;
      }
    }
    
    while (i < left.length) {
      onlyInA.accept(left[i]);
      ++i;
    }
    
    while (j < right.length) {
      onlyInB.accept(right[j]);
      ++j;
    }
  }
  
  // we are operating iteratively here. we are guaranteed that the leftItems
  // are sorted in the order of the comparator, so we can just keep consuming
  // items until we reach the single item. if we never reach it, the single
  // item is only in B.
  private static <C, S extends C> void applyToDifference(
      S[] left,
      Consumer<C> onlyInA,
      S single,
      Consumer<C> onlyInB, Comparator<S> comparator) {
    for (int i = 0; i < left.length; ++i) {
      S leftItem = left[i];
      int cmp = comparator.compare(leftItem, single);
      if (cmp < 0) {
        onlyInA.accept(leftItem);
      }
      else if (cmp > 0 || !leftItem.equals(single)) {
        onlyInA.accept(leftItem);
        onlyInB.accept(single);
        for (int j = i + 1; j < left.length; ++j) {
          onlyInA.accept(left[j]);
        }
        return;
      }
      else {
        for (int j = i + 1; j < left.length; ++j) {
          onlyInA.accept(left[j]);
        }
        return;
      }
    }
    
    // Every left item ordered before the single item, so no match exists.
    onlyInB.accept(single);
  }
  
  
}
