package com.dortaria.diffusion.topics.views;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Class to hold {@link Throttling} associated with the {@link TopicView} nodes. This is for node specific throttling.
 */
@Immutable
public final class Throttling {

  /** the maximum number of updates */
  private final int updates;

  /** the specified period over which updates are throttled */
  private final long periodMilliseconds;

  Throttling(int updates, long period, TimeUnit periodUnit) {
    this.updates = updates;
    // The period is held only in milliseconds, so 1 second and 1000 milliseconds are equal.
    // TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow.
    this.periodMilliseconds = periodUnit.toMillis(period);
  }

  /**
   * Returns the number of expected updates within the specified throttling period.
   *
   * @return the number of updates
   */
  public int getUpdates() {
    return updates;
  }

  /**
   * Returns the period in milliseconds for throttling purpose.
   *
   * @return the period in milliseconds
   */
  public long getPeriodMilliseconds() {
    return periodMilliseconds;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(updates) * 31 + Long.hashCode(periodMilliseconds);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Throttling)) {
      return false;
    }
    Throttling other = (Throttling) o;
    // Equality uses the converted period, matching hashCode.
    return updates == other.updates && periodMilliseconds == other.periodMilliseconds;
  }

}
