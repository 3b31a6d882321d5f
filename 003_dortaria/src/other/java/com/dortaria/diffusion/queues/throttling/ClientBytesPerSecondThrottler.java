package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.queues.ClientMessageQueue;

/**
 * A {@link ClientThrottler} that limits the number of bytes sent per second.
 * 
 */
public class ClientBytesPerSecondThrottler extends PerSecondThrottler {

  /** The delegate queue. */
  private ClientMessageQueue theQueue;
  
  /**
   * Constructor.
   * 
   * @param multiplexerClient The multiplexer client.
   * @param queue The queue associated to the client.
   * @param limit The bytes per second limit.
   */
  public ClientBytesPerSecondThrottler(
      MultiplexerClient multiplexerClient,
      ClientMessageQueue queue,
      int limit) {
    super(multiplexerClient, limit);
    theQueue = queue;
  }
  
  @Override
  public final ClientThrottlerType getType() {
    return ClientThrottlerType.BYTES_PER_SECOND;
  }

  @Override
  protected int nextSize() {
    // The unit is the byte size of the queue head. An empty queue gives 0, which
    // PerSecondThrottler refuses without scheduling a wake-up.
    MessageImpl message = theQueue.peek();
    if (message != null) {
      return message.size();
    } else {
      return 0;
    }
  }
}
