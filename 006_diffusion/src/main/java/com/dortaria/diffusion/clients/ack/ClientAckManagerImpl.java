/*
 * Tracks, by ack id, messages that need acknowledgement from clients, in one shared map guarded by
 * this singleton's monitor. createAck registers a ClientAck, which schedules its own timeout.
 * queueAck, sendAck and receiveAck then pass each client's progress to that ack, and removeAck
 * drops it. A client is only marked as sent if queueAck ran for it first, because
 * ClientAck.ackSent ignores sessions it does not hold.
 */
package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the AckManager that takes care of keeping
 * track of ack messages and which clients they have been sent to.
 *
 */
@ThreadSafe
public enum ClientAckManagerImpl implements ClientAckManager {

    /**
     * The singleton instance.
     */
    INSTANCE;

    private static final Logger LOG = LoggerFactory.getLogger(ClientAckManagerImpl.class);

    /**
     * Insertion order is kept, so getSentMessagesForClient lists messages in the order their acks
     * were created.
     */
    @GuardedBy("this")
    private final Map<String, ClientAck> theAcks = new LinkedHashMap<String, ClientAck>();

    @Override
    public synchronized void createAck(TopicMessage message, ClientAckListener listener, long timeout)
        throws APIException {
        String id = message.getAckId();
        // A repeated id throws and leaves the existing ack and its timeout untouched.
        if (theAcks.containsKey(id)) {
            throw new APIException("Duplicate Ack Message - " + id); //$NON-NLS-1$
        }

        LOG.trace("Setting up an ACK<id:{}> will expire in: {}",id, timeout); //$NON-NLS-1$

        // The ClientAck constructor schedules the timeout; if scheduling throws APIException,
        // nothing is stored.
        theAcks.put(id, new ClientAck(message, listener, timeout));
    }

    @Override
    public synchronized boolean queueAck(String id, InternalClient client) {
        // A null ack means the id was never created or was already removed, for example by its own
        // timeout; false tells the caller the client was not queued.
        ClientAck ack = theAcks.get(id);
        if (ack != null) {
            LOG.trace("Queuing an ACK<id:{}> ", id); //$NON-NLS-1$
            ack.ackQueued(client);
            return true;
        } else {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("CLIENTS_ATTEMPT_TO_QUEUE_MESSAGE_ACK_TIMEOUT_TOO_SHORT"), id, client); //$NON-NLS-1$
            }
            return false;
        }
    }

    @Override
    public synchronized boolean sendAck(String id, String identity) {
        // The identity string is parsed into a SessionId before lookup, because the ack's clients
        // are keyed by session id.
        SessionId sessionId = SessionIdImpl.parseString(identity);
        ClientAck ack = theAcks.get(id);

        if (ack != null) {
            LOG.trace("Sent an ACK<id:{}>", id); //$NON-NLS-1$
            ack.ackSent(sessionId);
            return true;
        } else {
            LOG.trace(
                "Attempt to send message '{}' to client '{}' when ACK " + //$NON-NLS-1$
                    "timeout has already expired - timeout was probably too short", //$NON-NLS-1$
                id,
                sessionId);
            return false;
        }
    }

    @Override
    public synchronized void receiveAck(String id, InternalClient client) {
        LOG.trace("Recieved an ACK<id:'{}'> from {}",id, client); //$NON-NLS-1$
        ClientAck ack = theAcks.get(id);

        // An unknown or expired id is ignored without logging beyond the trace above.
        if (ack != null) {
            ack.ackReceived(client);
        }
    }

    @Override
    public synchronized void removeAck(String id) {
        LOG.trace("Removing an ACK<id:'{}'>", id); //$NON-NLS-1$
        // The ack's timeout task calls this when it fires, so it also takes this monitor.
        theAcks.remove(id);
    }

    @Override
    public List<TopicMessage> getSentMessagesForClient(SessionId sessionId) {

        List<ClientAck> acks;
        // Values are copied under the lock, then checked outside it, so this monitor is not held
        // while each ack's own lock is taken.
        synchronized (this) {
            acks = new ArrayList<ClientAck>(theAcks.values());
        }
        List<TopicMessage> messages = new ArrayList<TopicMessage>(acks.size());
        for (ClientAck ack : acks) {
            if (ack.hasSentForClient(sessionId)) {
                messages.add(ack.getMessage());
            }
        }
        return messages;
    }

    @PreDestroy
    public synchronized void closedown() {
        // Each pending timeout is cancelled with interruption before the map is emptied.
        for (ClientAck ack : theAcks.values()) {
            ack.cancel();
        }
        theAcks.clear();
    }
}
