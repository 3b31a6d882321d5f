package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * A {@link Throttler} that limits the number of messages per second.
 * 
 */
public final class ClientMessagesPerSecondThrottler extends PerSecondThrottler {

  /**
   * Constructor.
   * 
   * @param multiplexerClient The multiplexer client.
   * @param limit The limit on number of messages per second.
   */
  public ClientMessagesPerSecondThrottler(MultiplexerClient multiplexerClient, int limit) {
    super(multiplexerClient, limit);
  }

  @Override
  public final ClientThrottlerType getType() {
    return ClientThrottlerType.MESSAGES_PER_SECOND;
  }

  @Override
  protected int nextSize() {
    // Each message counts as one unit, so the limit is a message count per second.
    return 1;
  }
}
