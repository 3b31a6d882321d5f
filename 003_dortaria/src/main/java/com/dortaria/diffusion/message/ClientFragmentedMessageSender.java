package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

/**
 * Sends the fragments of a split topic message to a single client.
 */
public final class ClientFragmentedMessageSender extends FragmentedMessageSender {

  /**
   * The client the fragments are sent to.
   */
  private final ClientImpl theClient;

  /**
   * Construct.
   *
   * @param message The message to fragment and send.
   * @param priority The priority to use.
   * @param client The client the fragments are sent to.
   */
  public ClientFragmentedMessageSender(TopicMessageImpl message, MessagePriority priority,
      ClientImpl client) {
    super(message, priority);
    theClient = client;
  }

  @Override
  boolean doSendFragment(TopicMessage fragment, MessagePriority priority) {
    // Once the client has gone, the remaining fragments have nobody to go to.
    return theClient.sendMessage(fragment, priority) && theClient.isConnected();
  }

  @Override
  void cancel(CancelFragmentedMessage cancellation) {
    theClient.sendMessage(cancellation, MessagePriority.HIGH);
  }

  @Override
  void handleMessageQueueLimitReached(MessageQueueLimitException ex) {
    // As when queueing any message, a full queue closes the client.
    theClient.close(ClientCloseReason.MESSAGE_QUEUE_LIMIT_REACHED, ex);
  }
}
