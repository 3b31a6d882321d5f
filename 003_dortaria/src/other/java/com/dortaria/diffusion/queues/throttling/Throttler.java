package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottler;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * The servers internal implementation of a {@link ClientThrottler}.
 * <p>
 * Classes of this type are used to determine whether a message should be
 * withheld from a client based on a particular throttle check.
 * 
 * This class additionally provides a facility to wake up the client 
 * related to this throttler in the multiplexer when it is deemed
 * that a write should be attempted.
 * 
 */
public abstract class Throttler implements ClientThrottler {
  
  /**
   * The throttling limit, interpreted by each subclass.
   */
  private int theLimit;
  
  /**
   * The client on the multiplexer.
   */
  private final MultiplexerClient theMultiplexerClient;
  
  /**
   * Constructor.
   * 
   * @param multiplexerClient The client on the multiplexer.
   * @param limit The throttling limit.
   */
  public Throttler(
      MultiplexerClient multiplexerClient,
      int limit) {
    // The client may be null, in which case scheduleNextWakeup does nothing.
    theMultiplexerClient = multiplexerClient;
    theLimit = limit;
  }

  /**
   * Whether the next message should be written.
   * This call may result in a wake-up being scheduled on the multiplexer.
   * 
   * @return true if yes.
   */
  public abstract boolean wantsNextMessage();

  /**
   * Whether the Throttler is currently throttling.
   * 
   * @return true if yes.
   */
  public abstract boolean isThrottled();
  
  /**
   * The meaning depends on the subclass: milliseconds per interval for the interval throttlers,
   * units per second for PerSecondThrottler.
   */
  @Override
  public final int getLimit() {
    return theLimit;
  }

  /**
   * Schedules the next wake-up of this throttler when, due to throttling limits, 
   * is determined to be blocked on writing.
   * 
   * @param nextTime The time to wake up.
   */
  protected final void scheduleNextWakeup(long nextTime) {
    // If there is no client or no multiplexer, the wake-up is skipped silently.
    if (theMultiplexerClient != null && theMultiplexerClient.getMultiplexer() != null) {
      theMultiplexerClient.getMultiplexer().scheduleNextWakeup(theMultiplexerClient, nextTime);
    } 
  }

}
