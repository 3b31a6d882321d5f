package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.FragmentedMessageSender;
import com.dortaria.diffusion.message.PublisherServerFragmentedMessageSender;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.publisher.PublisherServerConnectionImpl;

/**
 * A Message Queue which queues messages for a Publisher.
 * Threshold notifications are only logged.
 *
 */
public final class PublisherServerMessageQueue extends ServerMessageQueue {

  /** The associated PublisherServerConnection */
  private PublisherServerConnectionImpl theConnection;

  /**
   * @param connection the PublisherServerConnection
   * @param queueDefinition the definition associated with this queue.
   */
  public PublisherServerMessageQueue(
      PublisherServerConnectionImpl connection,
      QueueConfig queueDefinition) {
    super(queueDefinition);
    theConnection = connection;
  }

  @Override
  protected FragmentedMessageSender createFragmentedMessageSender(
      TopicMessageImpl message,
      MessagePriority priority) {

    // Fragments are sent through the publisher server connection this queue belongs to.
    return new PublisherServerFragmentedMessageSender(message, priority,
        theConnection);
  }

  @Override
  protected final void notifyLowerThreshold(int threshold) {
    if (LOG.isDebugEnabled()) {
      // The logged value is the configured percentage from getLowerThreshold, not the message
      // count passed in as threshold.
      LOG.debug("Publisher Client {} has been notified that queue lower"
          + " threshold of {} has been reached", this, getLowerThreshold());
    }
  }

  @Override
  protected final void notifyUpperThreshold(int threshold) {
    if (LOG.isDebugEnabled()) {
      // As with the lower event, the logged value is the configured upper percentage rather than
      // the message count passed in.
      LOG.debug("Publisher Client{} has been notified that queue upper"
          + " threshold of {} has been reached", this, getUpperThreshold());
    }
  }

  /**
   * @return the client ID of the connection
   */
  @Override
  protected String getClientId() {
    // A null ID here keeps toString from caching its result.
    return theConnection.getClientID();
  }
}
