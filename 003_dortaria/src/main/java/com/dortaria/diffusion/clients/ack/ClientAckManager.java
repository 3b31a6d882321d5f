package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps hold of the ACKs expected.
 *
 */
public enum ClientAckManager {

  /**
   * A single shared instance holds the ACKs of every group and publisher.
   */
  INSTANCE;

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ClientAckManager.class);

  /**
   * Keyed by ACK ID and guarded by this object's lock.
   */
  private Map<String, ClientAck> theAcks = new LinkedHashMap<>();

  public synchronized void createAck(TopicMessage message,
                                     ClientAckListener listener,
                                     long timeout)
    throws APIException {

    final String id = message.getAckId();
    // IDs must be unique among pending ACKs. A duplicate throws and leaves the existing ACK and
    // its timeout untouched.
    if (theAcks.containsKey(id)) {
      throw new APIException("Duplicate Ack Message - " + id);
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Setting up an ACK<id:{}> will expire in: {}",
                id,
                Long.valueOf(timeout));
    }

    // If the ClientAck constructor throws because the timeout could not be scheduled, nothing is
    // stored.
    theAcks.put(id, new ClientAck(message, listener, timeout));
  }

  /**
   * Wraps an ack message 'queued' event.
   *
   * @param id The ACK ID.
   * @param client The client the message is queued for.
   *
   * @return true if there is an associated ACK corresponding to the ID, false
   *           otherwise
   */
  public synchronized boolean queueAck(String id, TopicClient client) {
    final ClientAck ack = theAcks.get(id);

    // A missing ACK means it already timed out or was never created. The caller gets false.
    if (ack == null) {
      if (LOG.isErrorEnabled()) {
        LOG.error(I18nUtils.getText(
                    "CLIENTS_ATTEMPT_TO_QUEUE_MESSAGE_ACK_TIMEOUT_TOO_SHORT"),
                  id,
                  client);
      }
      return false;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Queuing an ACK<id:{}> ", id);
    }

    ack.ackQueued(client);
    return true;
  }

  /**
   * Wraps an ack message 'Sent' event.
   *
   * @param id The ACK ID.
   * @param clientId The client the message is being sent to.
   *
   * @return true if there is an associated ACK corresponding to the ID, false
   *           otherwise
   */
  public synchronized boolean sendAck(String id, String clientId) {
    final ClientAck ack = theAcks.get(id);

    // Same case as in queueAck, but only traced.
    if (ack == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(
            "Attempt to send message '{}' to client '{}' "
                + "when ACK timeout has already expired - {} timeout "
                + "was probably too short",
            id,
            clientId,
            " + ");
      }
      return false;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Sent an ACK<id:{}>", id);
    }

    ack.ackSent(clientId);
    return true;
  }

  /**
   * Wraps an ack message received event.
   *
   * @param id The ACK.
   * @param client The client that sent the ACK.
   */
  public synchronized void receiveAck(String id, TopicClient client) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Recieved an ACK<id:'{}'> from {}",
                id,
                client);
    }

    final ClientAck ack = theAcks.get(id);
    // An ACK that arrives after the timeout, or carries an unknown ID, is dropped silently.
    if (ack != null) {
      ack.ackReceived(client);
    }
  }

  /**
   * Removes an ack from the ack list.
   *
   * @param id The ACK.
   */
  public synchronized void removeAck(String id) {

    if (LOG.isTraceEnabled()) {
      LOG.trace("Removing an ACK<id:'{}'>", id);
    }

    // Called by ClientAck at timeout. This does not cancel the scheduled task.
    theAcks.remove(id);
  }

  public List<TopicMessage> getSentMessagesForClient(String clientId) {

    final List<ClientAck> acks;

    // Get a copy
    synchronized (this) {
      // Snapshot under the lock; each ACK is then queried without holding it. ACKs removed in the
      // meantime may still be reported.
      acks = new ArrayList<>(theAcks.values());
    }

    // Go through the acks, finding ones that have been sent to the client
    final List<TopicMessage> messages = new ArrayList<>();
    for (ClientAck ack : acks) {

      if (ack.hasSentForClient(clientId)) {
        messages.add(ack.getMessage());
      }
    }

    return messages;
  }

  /**
   * Cancels every pending timeout so no listener fires after shutdown, then forgets all ACKs.
   */
  public synchronized void closedown() {
    for (ClientAck ack : theAcks.values()) {
      ack.cancel();
    }

    theAcks.clear();
  }
}
