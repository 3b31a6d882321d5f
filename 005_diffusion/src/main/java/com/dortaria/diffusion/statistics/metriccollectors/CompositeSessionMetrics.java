/*
 * Lets a single SessionMetrics stand for several simple session metrics, so each update call is
 * repeated on every SimpleSessionMetrics delegate. compose flattens both arguments, so delegates
 * are never nested composites. applyToDifference orders delegates by collector name to find which
 * delegates two session metrics objects do not share.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * An implementation of SessionMetrics that is backed by an array of
 * SimpleSessionMetrics delegates.
 */
@Immutable
final class CompositeSessionMetrics extends AbstractCompositeMetrics<SimpleSessionMetrics>
    implements SessionMetrics {
  /**
   * Orders delegates by collector name, with null names first; the difference walk relies on
   * delegate arrays being in this order.
   */
  private static final Comparator<SimpleSessionMetrics> ORDER_BY_COLLECTOR =
      Comparator.comparing(
          SimpleSessionMetrics::getCollectorName,
          Comparator.nullsFirst(String::compareTo));
    
  /**
   * Delegates keep argument order with no sorting: composing a composite of [x, y] with a simple z
   * gives [x, y, z].
   */
  static CompositeSessionMetrics compose(SessionMetrics a, SessionMetrics b) {
    List<SimpleSessionMetrics> unwrapped = new ArrayList<>();
    unwrapped.addAll(unwrap(a));
    unwrapped.addAll(unwrap(b));
    return new CompositeSessionMetrics(unwrapped);
  }
  
  private CompositeSessionMetrics(List<SimpleSessionMetrics> delegates) {
    super(delegates.toArray(new SimpleSessionMetrics[0]));
  }
  
  /**
   * Any SessionMetrics that is not a composite is cast to SimpleSessionMetrics, so passing another
   * implementation throws ClassCastException.
   */
  private static List<SimpleSessionMetrics> unwrap(SessionMetrics metrics) {
    if (metrics instanceof CompositeSessionMetrics) {
      return Arrays.asList(((CompositeSessionMetrics)metrics).delegates());
    }
    else {
      return Collections.singletonList((SimpleSessionMetrics)metrics);
    }
  }
  
  @Override
  public void incrementOpenSessions() {
    for (SessionMetrics d : delegates()) {
      d.incrementOpenSessions();
    }
  }

  @Override
  public void decrementOpenSessions() {
    for (SessionMetrics d : delegates()) {
      d.decrementOpenSessions();
    }
  }

  @Override
  public void incrementConnectedSessions() {
    for (SessionMetrics d : delegates()) {
      d.incrementConnectedSessions();
    }
  }

  @Override
  public void decrementConnectedSessions() {
    for (SessionMetrics d : delegates()) {
      d.decrementConnectedSessions();
    }
  }

  @Override
  public void updateInboundMessages(
      long messageCount,
      long billedMessageCount,
      long bytesReceived) {
    for (SessionMetrics d : delegates()) {
      d.updateInboundMessages(messageCount, billedMessageCount, bytesReceived);
    }
  }

  @Override
  public void updateOutboundMessages(
      long messageCount,
      long billedMessageCount,
      long bytesSent) {
    for (SessionMetrics d : delegates()) {
      d.updateOutboundMessages(messageCount, billedMessageCount, bytesSent);
    }
  }
  
  static void applyToDifference(
      SessionMetrics first,
      Consumer<SessionMetrics> onlyInA,
      SessionMetrics second,
      Consumer<SessionMetrics> onlyInB) {
    // Fixes the comparator to collector-name order, so callers only supply the two metrics and the
    // two consumers.
    applyToDifference(
        first,
        onlyInA,
        second,
        onlyInB,
        ORDER_BY_COLLECTOR);
  }
}
