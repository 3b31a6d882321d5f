/*
 * Lets a single TopicMetrics stand for several simple topic metrics, so each update call is passed
 * to every SimpleTopicMetrics delegate in array order. compose builds a flat delegate array from
 * the unwrappedStream() of both arguments. applyToDifference walks two delegate sets in
 * collector-name order and reports each delegate that appears in only one of them, or that differs
 * between them.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * An implementation of TopicMetrics that is backed by an array of
 * SimpleTopicMetrics delegates.
 */
@Immutable
final class CompositeTopicMetrics extends AbstractCompositeMetrics<SimpleTopicMetrics>
    implements TopicMetrics {
  private static final Comparator<SimpleTopicMetrics> ORDER_BY_COLLECTOR =
      Comparator.comparing(
          SimpleTopicMetrics::getCollectorName,
          Comparator.nullsFirst(String::compareTo));
  
  /**
   * Flattening comes from unwrappedStream(): a composite yields its delegates, so composing
   * composite [a, b] with a simple c gives three delegates, not a nested composite.
   */
  static CompositeTopicMetrics compose(TopicMetrics a, TopicMetrics b) {
    List<TopicMetrics> unwrapped = 
        Stream.concat(a.unwrappedStream(), b.unwrappedStream())
            .collect(Collectors.toList());
    return new CompositeTopicMetrics(unwrapped);
  }
  
  private CompositeTopicMetrics(List<TopicMetrics> delegates) {
    // Storing into a SimpleTopicMetrics array means any delegate of another TopicMetrics type
    // fails here with ArrayStoreException.
    super(delegates.toArray(new SimpleTopicMetrics[0]));
  }
  
  @Override
  public void incrementCount() {
    for (TopicMetrics d : delegates()) {
      d.incrementCount();
    }
  }

  @Override
  public void decrementCount() {
    for (TopicMetrics d : delegates()) {
      d.decrementCount();
    }
  }

  @Override
  public void addMultiplexerMetrics(long subscriptions, long subscribers, long subscriberUpdates,
      long subscriberUpdateBytes, long subscriberUpdateCompressedBytes) {
    for (TopicMetrics d : delegates()) {
      d.addMultiplexerMetrics(
          subscriptions, subscribers, subscriberUpdates, subscriberUpdateBytes, subscriberUpdateCompressedBytes);
    }
  }

  @Override
  public void addBytes(long bytes) {
    for (TopicMetrics d : delegates()) {
      d.addBytes(bytes);
    }
  }

  @Override
  public void addPersistenceBytes(long persistenceBytes) {
    for (TopicMetrics d : delegates()) {
      d.addPersistenceBytes(persistenceBytes);
    }
  }

  @Override
  public void addValueUpdate(int valueLength, int deltaLength) {
    for (TopicMetrics d : delegates()) {
      d.addValueUpdate(valueLength, deltaLength);
    }
  }

  @Override
  public void addDeltaUpdate(int valueLength, int deltaLength) {
    for (TopicMetrics d : delegates()) {
      d.addDeltaUpdate(valueLength, deltaLength);
    }
  }

  /**
   * Passes this object as the first argument. For this [a, c] and b [a2, b1], where a2 has a's
   * name but is not equal to a, the walk reports a and c to onlyInThis and a2 and b1 to
   * onlyInOther.
   */
  @Override
  public void applyToDifference(
      TopicMetrics b,
      Consumer<TopicMetrics> onlyInThis,
      Consumer<TopicMetrics> onlyInOther) {
    applyToDifference(this, onlyInThis, b, onlyInOther);
  }
  
  static void applyToDifference(
      TopicMetrics first,
      Consumer<TopicMetrics> onlyInA,
      TopicMetrics second,
      Consumer<TopicMetrics> onlyInB) {
    applyToDifference(
        first,
        onlyInA,
        second,
        onlyInB,
        ORDER_BY_COLLECTOR);
  }

  /**
   * The stream goes straight over the delegate array with no copying, which is what compose uses
   * to flatten a composite.
   */
  @Override
  public Stream<TopicMetrics> unwrappedStream() {
    return Stream.of(delegates());
  }

  /**
   * Passes the same count to each delegate, so every collector holding this topic records it.
   */
  @Override
  public void addValues(int count) {
    for (TopicMetrics d : delegates()) {
      d.addValues(count);
    }
  }
}
