package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.utils.Bucket;

import java.util.List;

/**
 * <p>
 * An event that queues a message to the clients of the handling {@link Multiplexer} that are subscribed
 * to the message's topic.
 * </p>
 *
 */
public final class SendToTopicMessageEvent implements MultiplexerEvent {

  final TopicMessage message;
  final String excludedClientId;
  final MessagePriority priority;


  /**
   * Constructor for an event that is used to queue a message to everyone subscribed to a topic.
   *
   * @param message          the {@link TopicMessage} to queue to the Subscribers.
   * @param excludedClientId the client id to exclude the message from. Null if not relevant.
   * @param priority         the priority of the message.
   */
  public SendToTopicMessageEvent(final TopicMessage message, final String excludedClientId,
                                 final MessagePriority priority) {
    // excludedClientId may be null, which means no client is excluded.
    if (message == null) {
      throw new NullPointerException("Message should not be null");
    }
    if (priority == null) {
      throw new NullPointerException("Priority should not be null");
    }

    assert ((MessageImpl) message).isLocked();

    this.message = message;
    this.excludedClientId = excludedClientId;
    this.priority = priority;
  }

  /**
   * Find each client that needs to be notified from the specified multiplexer, queue the message to them and
   * add them for further processing.
   *
   * @param theMultiplexer             The multiplexer on which this event is handled.
   * @param clientPostProcessingBucket list of clients possibly added to this list in this method
   */
  public void handleEvent(final Multiplexer theMultiplexer,
                          final Bucket<MultiplexerClient> clientPostProcessingBucket) {
    // Each multiplexer looks up only its own clients for the topic, so no ownership check is
    // needed in the loops.
    final List<MultiplexerClient> clients = theMultiplexer.getClientsForTopic(message.getTopicName());
    if (clients == null) {
      return; // No clients of this multiplexer are subscribed to the topic.
    }

    final String excludedId = this.excludedClientId; // local read for optimization
    if (excludedId == null) {
      // Indexed loops with a cached size, in both branches.
      for (int i = 0, size = clients.size(); i < size; i++) {
        MultiplexerClient client = clients.get(i);
        // The client is added for post-processing only when queueMessage returns true.
        if (client.queueMessage(message, priority)) {
          clientPostProcessingBucket.add(client);
        }
      }
    } else {
      for (int i = 0, size = clients.size(); i < size; i++) {
        MultiplexerClient client = clients.get(i);
        // Exclusion compares client ids, so the excluded client is skipped on every multiplexer.
        if (!excludedId.equals(client.getClientID())) {
          if (client.queueMessage(message, priority)) {
            clientPostProcessingBucket.add(client);
          }
        }
      }
    }
  }

  public SendToTopicMessageEvent duplicate() throws MessageException {
    // make copy of message (so that this can be queued on another multiplexer
    // that may process the event concurrently)
    final TopicMessageImpl duplicateInternal = (TopicMessageImpl) ((TopicMessageImpl) message).duplicateInternal();
    // The copy is locked so that it passes the constructor's assertion. Each multiplexer gets its
    // own message, while the exclusion and priority stay the same.
    duplicateInternal.setLocked(true);
    return new SendToTopicMessageEvent(duplicateInternal, excludedClientId, priority);
  }
}
