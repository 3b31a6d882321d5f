package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.clients.impl.ClientImpl;
import com.dortaria.diffusion.multiplexer.MultiplexerGovernor;
import com.dortaria.diffusion.multiplexer.events.SendToTopicMessageEvent;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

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
    MultiplexerGovernor.enqueueEvent(new SendToTopicMessageEvent(fragment, theExcludedClientId, priority));
    // Once the topic has no subscribers left, the remaining fragments have nobody to go to.
    return !theSubscribers.isEmpty();
  }

  @Override
  void cancel(CancelFragmentedMessage cancellation) {
    for (Subscriber subscriber : theSubscribers) {
      if (!subscriber.getClientID().equals(theExcludedClientId)) {
        ((ClientImpl) subscriber.getClient()).sendMessage(cancellation, MessagePriority.HIGH);
      }
    }
  }

  @Override
  void handleMessageQueueLimitReached(MessageQueueLimitException ex) {
    if (LOG.isWarnEnabled()) {
      LOG.warn("Fragments of a published message not sent: message queue limit reached", ex);
    }
  }
}
