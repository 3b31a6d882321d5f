package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * This {@link ClientThrottler} ensures that no more than the specified
 * number of bytes is written to a client per interval.  Once the
 * number of bytes has been written, the current message fragment in
 * progress is held until the requisite interval has passed.
 * 
 */
public final class BufferIntervalThrottler extends Throttler {

  /**
   * The buffer size check.
   */
  private final int theBufferSize;
  /**
   * The current number of bytes written.
   */
  private int theSizeWritten = 0;
  /**
   * The time that the current interval will complete. 
   */
  private long theNextTime = 0;
  /**
   * Whether the this ClientThrottler is currently throttled. 
   */
  private boolean thisIsThrottled = false;
  
  /**
   * Create an instance of this class with a {@link MultiplexerClient}.
   *
   * @param bufferSize The size in bytes.
   * @param multiplexerClient The {@link MultiplexerClient} that is being throttled.
   * @param limit The interval in ms.
   */
  public BufferIntervalThrottler(
      int bufferSize,
      MultiplexerClient multiplexerClient,
      int limit) {
    super(multiplexerClient, limit);
    theBufferSize = bufferSize;
    // The interval end is only read while throttled, and reset updates it before throttling
    // begins.
    theNextTime = System.currentTimeMillis();
  }

  /**
   * Determines if this {@link Throttler} is being throttled.
   * 
   * @return whether this {@link Throttler} is being throttled.
   */
  @Override
  public synchronized boolean isThrottled() {
    return checkIfThrottled();
  }

  /**
   * Determines if this {@link Throttler} wants a next message.
   * 
   * @return whether this {@link Throttler} wants a next message.
   */
  @Override
  public synchronized boolean wantsNextMessage() {
    // Only a throttled state can expire, so the clock is checked only then.
    if (thisIsThrottled) {
      checkIfThrottled();
    }
    return !thisIsThrottled;
  }
  
  /**
   * Determines whether or not the throttle check is currently blocking.
   * 
   * @return whether it is currently blocked.
   */
  private boolean checkIfThrottled() {
    // Once the interval end passes, reset(false) starts a new interval with a zero byte count and
    // no throttle.
    if (thisIsThrottled) {
      if (System.currentTimeMillis() >= theNextTime) {
        reset(false);
      }
    }
    return thisIsThrottled;
  }
  

  /**
   * A partial write (hasMore) throttles for a full interval regardless of the byte count.
   * Otherwise bytes accumulate until they reach theBufferSize. With a buffer of 1000, writes of
   * 600 and 500 total 1100, so the second write throttles.
   */
  public synchronized void writeComplete(MessageChannelSendResult result) {
    if (result.hasMore()) {
      reset(true);
    } else {
      theSizeWritten += result.getNumberOfBytesWritten();
      if (theSizeWritten >= theBufferSize) {
        reset(true);
      }
    }
  }

  /**
   * Reset this interval instance with a pause, or start a new interval.
   * 
   * @param throttled Whether this interval instance is going to block.
   */
  private void reset(boolean throttled) {
    // The interval end is always moved to now plus the limit, but a wake-up is scheduled only when
    // throttling.
    theNextTime = System.currentTimeMillis() + getLimit();
    theSizeWritten = 0;
    thisIsThrottled = throttled;
    if (throttled) {
      scheduleNextWakeup(theNextTime);
    }
  }

  @Override
  public ClientThrottlerType getType() {
    return ClientThrottlerType.BUFFER_INTERVAL;
  }


}
