package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 'Internal' representation of a Client ack.
 *
 */
class ClientAck implements RunnableTask {

    private static final Logger LOG = LoggerFactory.getLogger(ClientAck.class);

    private final TopicMessage theMessage;
    private final ClientAckListener theListener;
    /**
     * Keyed by session id and guarded by this. A second ackQueued for the same session replaces
     * the entry, which resets isSent to false.
     */
    private final Map<SessionId, ClientAckEntry> theClients = new LinkedHashMap<SessionId, ClientAckEntry>();
    private final ScheduledFuture<?> theFuture;

    /**
     * @param message
     * @param timeout
     */
    ClientAck(TopicMessage message, ClientAckListener listener, long timeout) throws APIException {
        theMessage = message;
        theListener = listener;
        // The timeout is in milliseconds, and run fires once when it expires.
        theFuture = scheduleAck(this, timeout);
    }

    /**
     * @param client
     */
    synchronized void ackQueued(InternalClient client) {
        theClients.put(client.getSessionId(), new ClientAckEntry(client));
    }

    /**
     * @param sessionId
     */
    synchronized void ackSent(SessionId sessionId) {
        ClientAckEntry clientEntry = theClients.get(sessionId);

        if (clientEntry != null) {
            clientEntry.isSent = true;
        }

    }

    /**
     * @param client
     */
    synchronized void ackReceived(InternalClient client) {
        theClients.remove(client.getSessionId());
    }

    /**
     * @return the message
     */
    TopicMessage getMessage() {
        return theMessage;
    }

    /**
     * Cancel this Ack.
     */
    void cancel() {
        // Passing true may interrupt a run that is already in progress.
        theFuture.cancel(true);
    }

    @Override
    public void run() {
        String ackId = theMessage.getAckId();

        //messages may be removed even when there are clients in the list
        //if the ack timeout is too tight
        ClientAckManagerImpl.INSTANCE.removeAck(ackId);

        // The manager lock is released before this lock is taken. Manager methods lock the manager
        // and then this ack, so holding this lock while calling removeAck could deadlock.
        synchronized (this) {
            // Every queued client has acknowledged, or none was ever queued.
            if (theClients.isEmpty()) {
                return;
            }

            // Build up the list of clients who didn't ack timely
            ArrayList<TopicClient> clients = new ArrayList<TopicClient>();
            for (ClientAckEntry clientEntry : theClients.values()) {
                // Disconnected clients are left out of the report. If none are still connected,
                // the listener is not called.
                if (clientEntry.theClient.isConnected()) {
                    clients.add(clientEntry.theClient);
                }
            }

            if (!clients.isEmpty()) {

                // If the list isn't empty notify
                try {
                    // This runs while the ack lock is held, so any late ackReceived waits until
                    // the listener returns. Exceptions are logged rather than thrown out of the
                    // scheduled task.
                    theListener.messageNotAcknowledged(theMessage, clients);
                }
                catch (Exception ex) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(I18nUtils.getText("CLIENTS_EXCEPTION_IN_ACK_LISTENER"), theListener, ex); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    private static ScheduledFuture<?> scheduleAck(ClientAck ack, long timeout) throws APIException {
        return ThreadService.schedule(ack, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Method to check to see if there has been a send attempt to the client.
     * WARNING: returns true even if the send was unsuccessful.
     *
     * @param sessionId the clients session id.
     * @return boolean whether or not the message has been sent
     */
    synchronized boolean hasSentForClient(SessionId sessionId) {
        ClientAckEntry clientEntry = theClients.get(sessionId);
        // This is also false once the client has acknowledged, because ackReceived removes its
        // entry.
        return clientEntry != null && clientEntry.isSent;
    }

    private static class ClientAckEntry {
        TopicClient theClient;

        volatile boolean isSent = false;

        ClientAckEntry(TopicClient client) {
            theClient = client;
        }
    }
}
