package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.utils.Bucket;

/**
 * Signals that a {@link com.dortaria.diffusion.multiplexer.MultiplexerClient} has subscribed to a {@link Topic}.
 * <p>
 *   This needs to be enqueued to the {@link Multiplexer} that the client belongs to.
 * </p>
 */
public class ClientSubscribeEvent implements MultiplexerEvent {

  private final MultiplexerClient client;
  private final String topicName;

  public ClientSubscribeEvent(final MultiplexerClient client, final String topicName) {
    this.client = client;
    this.topicName = topicName;
  }

  public void handleEvent(final Multiplexer theMultiplexer,
                          final Bucket<MultiplexerClient> clientPostProcessingBucket) {
    // The check runs only when assertions are enabled. Without it, handling on another multiplexer
    // still subscribes the client there.
    assert client.getMultiplexer() == theMultiplexer;
    theMultiplexer.subscribeClient(client, topicName);
  }

  public MultiplexerEvent duplicate() throws APIException {
    // All fields are final, so sharing the instance is equivalent to copying it.
    return this; // as long as this event doesn't have any state...
  }
}
