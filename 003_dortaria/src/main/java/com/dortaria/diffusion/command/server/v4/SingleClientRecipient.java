package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ServiceAdapter.Recipient} that sends the message to a single
 * client.
 */
@Immutable
public class SingleClientRecipient implements ServiceAdapter.Recipient {

  /**
   * Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(SingleClientRecipient.class);
  /**
   * The client to which messages are sent.
   */
  private final InternalClient client;

  /**
   * Constructor.
   *
   * @param client {@link InternalClient} to which messages are sent
   */
  public SingleClientRecipient(InternalClient client) {
    this.client = client;
  }

  @Override
  public void send(TopicMessage message) {
    // All command traffic goes out at HIGH priority.
    boolean result = client.sendMessage(message, MessagePriority.HIGH);
    // A failed send is only logged at debug level. It is neither retried nor reported to the
    // caller.
    if (!result) {
      LOG.debug("{} : unable to send message {} to {}", this, message, client);
    }
  }

  @Override
  public String toString() {
    // Built from the client ID alone, so two recipients for the same client print identically.
    return "Recipient <" + client.getClientID() + '>';
  }
}
