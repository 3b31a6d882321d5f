package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerGovernor;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.events.SendToManyMessageEvent;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.queues.MessageQueueLimitException;
import com.dortaria.diffusion.utils.Bucket;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the fragments of a split topic message to the subscribers of its
 * topic, as the unfragmented message would be published.
 */
public final class PublishingFragmentedMessageSender extends FragmentedMessageSender {

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(PublishingFragmentedMessageSender.class);

  /**
   * The subscribers of the topic.
   */
  private final Set<Subscriber> theSubscribers;

  /**
   * The client not to send to, or null.
   */
  private final String theExcludedClientId;

  /**
   * Construct.
   *
   * @param message The message to fragment and publish.
   * @param subscribers The subscribers of the topic.
   * @param excludedClientId The client not to send to, or null.
   * @param priority The priority to use.
   */
  public PublishingFragmentedMessageSender(TopicMessageImpl message, Set<Subscriber> subscribers,
      String excludedClientId, MessagePriority priority) {
    super(message, priority);
    theSubscribers = subscribers;
    theExcludedClientId = excludedClientId;
  }

  @Override
  boolean doSendFragment(TopicMessage fragment, MessagePriority priority) {
    MultiplexerGovernor.enqueueEvent(
        new SendToManyMessageEvent(theSubscribers, fragment, theExcludedClientId, priority));
    // Once the topic has no subscribers left, the remaining fragments have nobody to go to.
    return !theSubscribers.isEmpty();
  }

  @Override
  void cancel(CancelFragmentedMessage cancellation) {
    MultiplexerGovernor.enqueueEvent(new CancelEvent(cancellation.getCorrelationId()));
  }

  @Override
  void handleMessageQueueLimitReached(MessageQueueLimitException ex) {
    if (LOG.isWarnEnabled()) {
      LOG.warn("Fragments of a published message not sent: message queue limit reached", ex);
    }
  }

  /**
   * Queues a cancellation of the fragments to the subscribers that each
   * multiplexer handles, as {@link SendToManyMessageEvent} queues the fragments.
   */
  private final class CancelEvent implements MultiplexerEvent {

    private final String theCorrelationId;

    CancelEvent(String correlationId) {
      theCorrelationId = correlationId;
    }

    @Override
    public void handleEvent(Multiplexer multiplexer, Bucket<MultiplexerClient> postProcessingBucket) {
      CancelFragmentedMessage cancellation = new CancelFragmentedMessage(theCorrelationId);
      for (Subscriber subscriber : theSubscribers) {
        MultiplexerClient client = subscriber.getMultiplexerClient();
        if (!subscriber.getClientID().equals(theExcludedClientId)
            && client.getMultiplexer() == multiplexer
            && client.queueMessage(cancellation, MessagePriority.HIGH)) {
          postProcessingBucket.add(client);
        }
      }
    }

    @Override
    public MultiplexerEvent duplicate() {
      return new CancelEvent(theCorrelationId);
    }
  }
}
