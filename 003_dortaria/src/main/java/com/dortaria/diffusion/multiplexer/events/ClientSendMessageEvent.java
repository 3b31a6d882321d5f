package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.utils.Bucket;

/**
 * Queues one message to one client. The same instance goes to every multiplexer, because duplicate
 * returns this, so handleEvent has to ignore multiplexers that do not own the client.
 */
public final class ClientSendMessageEvent implements MultiplexerEvent {

  final Message message;
  final MultiplexerClient client;
  final MessagePriority priority;

  /**
   * Constructor for an event that is used to send a message to a client.
   * The client should not be null.
   * The message should not be null. Will assert if message is not locked.
   * The priority should not be null.
   *
   * @param client       the client to send the message to.
   * @param message      the message to send to the client.
   * @param priority     the priority of the message.
   */
  public ClientSendMessageEvent(final MultiplexerClient client, final Message message, final MessagePriority priority) {
    if (client == null) {
      throw new NullPointerException("Client should not be null");
    }
    if (message == null) {
      throw new NullPointerException("Message should not be null");
    }
    if (priority == null) {
      throw new NullPointerException("Priority should not be null");
    }

    // The check and its cast run only when assertions are enabled.
    assert ((MessageImpl) message).isLocked();

    this.client = client;
    this.message = message;
    this.priority = priority;
  }

  /**
   * Add the client to the list of recipient.
   *
   * @param theMultiplexer          The multiplexer on which this event is handled.
   * @param clientPostProcessingBucket list of clients possibly added to this list in this method
   */
  public void handleEvent(final Multiplexer theMultiplexer, final Bucket<MultiplexerClient> clientPostProcessingBucket) {
    // When this event is broadcast, every multiplexer but the client's own returns here without
    // doing anything.
    if (theMultiplexer != client.getMultiplexer()) {
      return;
    }
    client.queueMessage(message, priority);

    // A null bucket is accepted here, unlike in the other events. The client is added whatever
    // queueMessage returns.
    if (clientPostProcessingBucket != null) {
      clientPostProcessingBucket.add(client);
    }
  }

  /**
   * Duplicating these events is not allowed.
   *
   * @return this.
   */
  public MultiplexerEvent duplicate() throws APIException {
    return this;
  }
}
