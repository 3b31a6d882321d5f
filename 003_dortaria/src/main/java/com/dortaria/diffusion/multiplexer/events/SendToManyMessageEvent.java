package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.utils.Bucket;

import java.util.Set;

/**
 * <p>
 * An event that queues a message to a set of {@link Subscriber Subscribers} whose clients belong to
 * the {@link Multiplexer} handling it.
 * </p>
 *
 */
public final class SendToManyMessageEvent implements MultiplexerEvent {

  /**
   * Duplicates share this set without copying it, so every multiplexer walks the same set.
   */
  final Set<Subscriber> subscribers;
  final TopicMessage message;
  final String excludedClientId;
  final MessagePriority priority;

  /**
   * Constructor for an event that is used to queue a message to a list of subscribers.
   * Both subscribers and message should not be null.
   * If a subscriber to be skipped is known, excludedClientId should be set, null otherwise.
   * Priority should not be null.
   *
   * @param subscribers      the {@link Subscriber}s to whom the message will be queued.
   * @param message          the {@link TopicMessage} to queue to the Subscribers.
   * @param excludedClientId the client id to exclude the message from. Null if not relevant.
   * @param priority         the priority of the message.
   */
  public SendToManyMessageEvent(final Set<Subscriber> subscribers, final TopicMessage message,
                                final String excludedClientId, final MessagePriority priority) {
    if (subscribers == null) {
      throw new NullPointerException("Subscribers cannot be null");
    }
    if (message == null) {
      throw new NullPointerException("Message should not be null");
    }
    if (priority == null) {
      throw new NullPointerException("Priority should not be null");
    }

    // The check and its cast run only when assertions are enabled. duplicate locks its copy so
    // that the copy passes this check.
    assert ((MessageImpl) message).isLocked();

    this.subscribers = subscribers;
    this.message = message;
    this.excludedClientId = excludedClientId;
    this.priority = priority;
  }

  /**
   * Add the client to the list of recipient.
   *
   * @param theMultiplexer          The multiplexer on which this event is handled.
   * @param clientPostProcessingBucket list of clients possibly added to this list in this method
   */
  public void handleEvent(final Multiplexer theMultiplexer,
                          final Bucket<MultiplexerClient> clientPostProcessingBucket) {
    final String excludedId = this.excludedClientId; // local read for optimization
    // The two loops differ only in the exclusion test, which keeps that test out of the loop when
    // no client is excluded.
    if (excludedId == null) {
      for (final Subscriber subscriber : subscribers) {
        MultiplexerClient client = subscriber.getMultiplexerClient();
        // Each multiplexer walks the whole set but queues only its own clients. For example, with
        // 3 multiplexers and 300 subscribers, each one visits all 300.
        if (client.getMultiplexer() != theMultiplexer) {
          // This client belongs to a different multiplexer; it is handled there.
          continue;
        }
        // The client is added for post-processing only when queueMessage returns true.
        if (client.queueMessage(message, priority)) {
          clientPostProcessingBucket.add(client);
        }
      }
    } else {
      for (final Subscriber subscriber : subscribers) {
        // Exclusion compares client ids, so the excluded subscriber is never queued on any
        // multiplexer.
        if (!excludedId.equals(subscriber.getClientID())) {
          MultiplexerClient client = subscriber.getMultiplexerClient();
          if (client.getMultiplexer() != theMultiplexer) {
            // This client belongs to a different multiplexer; it is handled there.
            continue;
          }
          if (client.queueMessage(message, priority)) {
            clientPostProcessingBucket.add(client);
          }
        }
      }
    }
  }

  public SendToManyMessageEvent duplicate() throws MessageException {
    // make copy of message (so that this can be queued on another multiplexer
    // that may process the event concurrently)
    final TopicMessageImpl duplicateInternal =
        (TopicMessageImpl)((TopicMessageImpl) message).duplicateInternal();
    // The copy is locked so that it passes the constructor's assertion. Subscribers, exclusion and
    // priority are shared with the original.
    duplicateInternal.setLocked(true);
    return new SendToManyMessageEvent(subscribers, duplicateInternal, excludedClientId, priority);
  }
}
