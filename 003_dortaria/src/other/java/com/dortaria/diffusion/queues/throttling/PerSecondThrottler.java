package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * An abstract {@link ClientThrottler} that limits the number of units per second.  Units
 * are determined individually by implementers.
 *
 */
public abstract class PerSecondThrottler extends Throttler {

  /** Number of milliseconds in one second. */
  private static final long SECOND = 1000L;

  /**
   * The current second.
   */
  private long theCurrentSecond = 0;

  /**
   * The accumulated volume in the current second.
   */
  private int theCurrentSecondVolume = 0;

  /**
   * The time at which the current second will complete.
   */
  private long theNextTime = 0;

  /**
   * Constructor.
   *
   * @param multiplexerClient The multiplexer client.
   * @param limit The number of units per second.
   */
  public PerSecondThrottler(MultiplexerClient multiplexerClient, int limit) {
    super(multiplexerClient, limit);
  }

  @Override
  public synchronized boolean isThrottled() {
    return theNextTime > System.currentTimeMillis();
  }

  @Override
  public final synchronized boolean wantsNextMessage() {
    long now = System.currentTimeMillis();
    if (now >= theNextTime) {
      // Clearing theNextTime lifts any earlier reschedule once its time has passed.
      theNextTime = 0L;
      // Seconds are whole epoch seconds, so 12345678 ms is second 12345.
      long second = now / SECOND;
      // Zero marks that no second has started yet, so the first call adopts the current second.
      if (theCurrentSecond == 0) {
        theCurrentSecond = second;
      }
      if (second == theCurrentSecond) {
        int nextSize = nextSize();
        if (nextSize == 0) {
          return false;
        }
        // The first message in a second is always allowed, even if it alone exceeds the limit.
        // With a limit of 100, a first message of 150 is sent and then throttles until the next
        // second. A later message of 30 after 80 makes 110, so it is refused.
        boolean dataSentThisSecond = theCurrentSecondVolume > 0;
        theCurrentSecondVolume += nextSize;
        if (dataSentThisSecond) {
          if (theCurrentSecondVolume > getLimit()) {
            reschedule();
            return false;
          } else {
            return true;
          }
        } else {
          if (theCurrentSecondVolume > getLimit()) {
            reschedule();
          }
          return true;
        }
      } else {
        // In a new second, the volume restarts at this message's size and the message is allowed
        // without checking the limit.
        theCurrentSecond = second;
        theCurrentSecondVolume = nextSize();
        return theCurrentSecondVolume != 0;
      }
    } else {
      return false;
    }
  }

  /**
   * Reschedules this throttler for the next second.
   */
  private void reschedule() {
    // The wake-up is set to the start of the next whole second: second 12345 wakes at 12346000 ms.
    theNextTime = (theCurrentSecond + 1L) * SECOND;
    scheduleNextWakeup(theNextTime);
  }

  /**
   * Implementers return the number of units that the next message represents.
   *
   * @return The number of units.
   */
  protected abstract int nextSize();
}
