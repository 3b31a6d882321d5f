/*
 * Tracks acknowledgements still awaited for sent topic messages, keyed by each message's ack id,
 * in one map shared through the single enum instance and guarded by its lock. createAck stores a
 * ServerAck, which schedules its own timeout. receiveAck cancels that timeout and drops the entry
 * when the acknowledgement arrives. removeAck is called by a ServerAck whose timeout fired.
 */
package com.dortaria.diffusion.api.internal.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerAckListener;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.HashMap;
import java.util.Map;

public enum ServerAckManager {

    INSTANCE;

    private Map<String, ServerAck> theAcks = new HashMap<String, ServerAck>();

    public synchronized void createAck(TopicMessage message,
                                       ServerConnection serverConnection,
                                       ServerAckListener listener,
                                       long timeout)
    throws APIException {

        String id = message.getAckId();
        // Rejecting a repeated id keeps the earlier ServerAck reachable; overwriting it would
        // leave its timeout scheduled with no way to cancel it.
        if (theAcks.containsKey(id)) {
            throw new APIException("Duplicate Ack Message - " + id);
        }
        else {
            theAcks.put(id, new ServerAck(message, serverConnection, listener, timeout));
        }
    }

    public synchronized void receiveAck(String id) {
        ServerAck ack = theAcks.get(id);
        // Ids that are unknown, already acknowledged or already timed out are silently ignored.
        if (ack != null) {
            ack.cancel();
            theAcks.remove(id);
        }
    }

    synchronized void removeAck(String id) {
        theAcks.remove(id);
    }

}
