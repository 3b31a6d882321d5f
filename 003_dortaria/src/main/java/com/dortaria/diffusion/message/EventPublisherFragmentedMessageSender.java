package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.comms.connection.EventPublisherConnectionHelper;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

/**
 * Sends the fragments of a split message from an event publisher connection
 * to the server.
 */
public final class EventPublisherFragmentedMessageSender extends FragmentedMessageSender {

  /**
   * The connection the fragments are sent through.
   */
  private final EventPublisherConnectionHelper theHelper;

  /**
   * Construct.
   *
   * @param message The message to fragment and send.
   * @param priority The priority to use.
   * @param helper The connection the fragments are sent through.
   */
  public EventPublisherFragmentedMessageSender(TopicMessageImpl message, MessagePriority priority,
      EventPublisherConnectionHelper helper) {
    super(message, priority);
    theHelper = helper;
  }

  @Override
  boolean doSendFragment(TopicMessage fragment, MessagePriority priority) {
    // A failed send closes the connection, and no further fragments are sent.
    theHelper.sendMessage(fragment, priority);
    return theHelper.isConnected();
  }

  @Override
  void cancel(CancelFragmentedMessage cancellation) {
    theHelper.sendMessage(cancellation, MessagePriority.HIGH);
  }

  @Override
  void handleMessageQueueLimitReached(MessageQueueLimitException ex) {
    // As when queueing any message, a full queue closes the connection.
    theHelper.close(false);
  }
}
