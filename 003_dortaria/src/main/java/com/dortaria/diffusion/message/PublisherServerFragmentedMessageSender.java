package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

/**
 * Sends the fragments of a split message from a publisher to a remote server
 * through its publisher server connection.
 */
public final class PublisherServerFragmentedMessageSender extends FragmentedMessageSender {

  /**
   * The connection the fragments are sent through.
   */
  private final PublisherServerConnectionImpl theConnection;

  /**
   * Construct.
   *
   * @param message The message to fragment and send.
   * @param priority The priority to use.
   * @param connection The connection the fragments are sent through.
   */
  public PublisherServerFragmentedMessageSender(TopicMessageImpl message, MessagePriority priority,
      PublisherServerConnectionImpl connection) {
    super(message, priority);
    theConnection = connection;
  }

  @Override
  boolean doSendFragment(TopicMessage fragment, MessagePriority priority) {
    // A failed send closes the connection, and no further fragments are sent.
    theConnection.sendMessage(fragment, priority);
    return theConnection.isConnected();
  }

  @Override
  void cancel(CancelFragmentedMessage cancellation) {
    theConnection.sendMessage(cancellation, MessagePriority.HIGH);
  }

  @Override
  void handleMessageQueueLimitReached(MessageQueueLimitException ex) {
    // As when queueing any message, a full queue closes the connection.
    theConnection.close();
  }
}
