/*
 * Tracks one message that needs acknowledgement: which clients it was queued for, which of those
 * it was sent to, and, when the timeout fires, which connected clients still have not
 * acknowledged. The constructor schedules run() on ThreadService after the timeout in
 * milliseconds. ackQueued adds a client, ackSent marks it, and ackReceived drops it. run()
 * unregisters the ACK from ClientAckManager and reports the remaining connected clients to the
 * listener. All map access holds this object's lock.
 */
package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single ACK in action.
 *
 */
class ClientAck implements RunnableTask {

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ClientAck.class);

  /**
   * The ACK message.
   */
  private TopicMessage theMessage;

  /**
   * The listener notified of clients that did not acknowledge the message.
   */
  private ClientAckListener theListener;

  /**
   * Keyed by client ID, in the order clients were queued. A second ackQueued for the same ID
   * replaces the entry and resets isSent to false.
   */
  private Map<String, ClientAckEntry> theClients = new LinkedHashMap<>();

  /**
   * The scheduled timeout of this ACK.
   */
  private ScheduledFuture<?> theFuture;

  ClientAck(TopicMessage message, ClientAckListener listener, long timeout)
    throws APIException {
    theMessage = message;
    theListener = listener;

    theFuture = scheduleAck(this, timeout);
  }

  synchronized void ackQueued(TopicClient client) {
    theClients.put(client.getClientID(), new ClientAckEntry(client));
  }

  /**
   * IDs that were never queued, or were already acknowledged, are ignored.
   */
  synchronized void ackSent(String clientID) {
    final ClientAckEntry clientEntry = theClients.get(clientID);
    if (clientEntry != null) {
      clientEntry.isSent = true;
    }
  }

  /**
   * Removing the entry is what counts as acknowledgement, so run() will not report this client.
   */
  synchronized void ackReceived(TopicClient client) {
    theClients.remove(client.getClientID());
  }

  /**
   * {@inheritDoc}
   * For timing out.
   */
  @Override
  public void run() {
    final String ackId = theMessage.getAckId();
    // Unregistering happens first and outside this lock, so later queue, sent or received events
    // for this ID find no ACK.
    ClientAckManager.INSTANCE.removeAck(ackId);

    synchronized (this) {
      if (!theClients.isEmpty()) {

        final ArrayList<TopicClient> clients = new ArrayList<>();

        for (ClientAckEntry clientEntry : theClients.values()) {

          // Disconnected clients are left out, and if none remain the listener is not called.
          if (clientEntry.theClient.isConnected()) {
            clients.add(clientEntry.theClient);
          }
        }

        if (!clients.isEmpty()) {
          try {
            theListener.messageNotAcknowledged(theMessage, clients);
          }
          catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
              LOG.error(
                  I18nUtils.getText("CLIENTS_EXCEPTION_IN_ACK_LISTENER"),
                  theListener,
                  ex);
            }
          }
        }
      }
    }
  }

  /**
   * True only while the client is queued, marked sent and not yet acknowledged.
   */
  synchronized boolean hasSentForClient(String clientID) {
    final ClientAckEntry clientEntry = theClients.get(clientID);
    return clientEntry != null && clientEntry.isSent;
  }

  /**
   * @return The message.
   */
  TopicMessage getMessage() {
    return theMessage;
  }

  void cancel() {
    // Passing true lets a run() already in progress be interrupted.
    theFuture.cancel(true);
  }

  private static ScheduledFuture<?> scheduleAck(ClientAck ack, long timeout)
    throws APIException {

    return ThreadService.schedule(ack, timeout, TimeUnit.MILLISECONDS);
  }

  private static class ClientAckEntry {

    TopicClient theClient;

    volatile boolean isSent = false;

    ClientAckEntry(TopicClient client) {
      this.theClient = client;
    }
  }
}
