package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * This {@link ClientThrottler} ensures that no more than one message
 * per specified interval is sent to a client.  The {@link #wantsNextMessage()}
 * method will return true every amount of milliseconds as specified by the 
 * throttle value, otherwise it will return false until the next throttle
 * period.
 * 
 */
public final class MessageIntervalThrottler extends Throttler {

  /**
   * Determines the next time that this {@link ClientThrottler} will allow a message through.
   */
  private long theNextTime = 0;
  
  /**
   * Create an instance of this class with a {@link MultiplexerClient}.
   * 
   * @param multiplexerClient The {@link MultiplexerClient} that is being throttled.
   * @param limit The interval in ms.
   */
  public MessageIntervalThrottler(
      MultiplexerClient multiplexerClient,
      int limit) {
    super(multiplexerClient, limit);
    theNextTime = System.currentTimeMillis();
  }

  /**
   * Determines if this {@link Throttler} is being throttled.
   * 
   * @return whether this {@link Throttler} is being throttled.
   */
  @Override
  public synchronized boolean isThrottled() {
    // Unlike wantsNextMessage, this only reads the clock and schedules nothing.
    return theNextTime > System.currentTimeMillis();
  }

  /**
   * Determines if this {@link Throttler} wants a next message.
   * <p>
   * If the next message is not wanted yet, a wake-up is scheduled for
   * the end of the current interval.
   * 
   * @return whether this {@link Throttler} wants a next message.
   */
  @Override
  public synchronized boolean wantsNextMessage() {
    long currentTime = System.currentTimeMillis();
    // The next interval starts from the time of this call, not from the old interval end. With a
    // limit of 100, a call at 1250 after an end of 1100 sets the next end to 1350.
    if (currentTime >= theNextTime) {
      theNextTime = currentTime + getLimit();
      return true;
    } else {
      // On refusal, a wake-up is scheduled for the interval end so the client is retried then.
      scheduleNextWakeup(theNextTime);
      return false;
    }
  }

  @Override
  public ClientThrottlerType getType() {
      return ClientThrottlerType.MESSAGE_INTERVAL;
  }

}
