package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.List;

/**
 * Interface defining operations on an ClientAck manager.
 *
 */
public interface ClientAckManager {

    /**
     * Create an ACK object for the message.
     *
     * @param tmsg
     * @param listener
     * @param timeout
     * @throws APIException
     */
    void createAck(
        TopicMessage tmsg,
        ClientAckListener listener,
        long timeout) throws APIException;

    /**
     * Queue the ACK operation for an ACK Message.
     *
     * @param ackId
     * @param client
     * @return the outcome
     */
    boolean queueAck(String ackId, InternalClient client);

    /**
     * Send the ACK operation for an ACK Message.
     *
     * @param ackId
     * @param client
     * @return whether the ack was found and marked as sent
     */
    boolean sendAck(String ackId, String client);

    /**
     * Recieve the ACK operation for an ACK Message.
     *
     * @param ackId
     * @param client
     */
    void receiveAck(String ackId, InternalClient client);

    /**
     * Remove the ack linked to this ID.
     * @param ackId
     */
    void removeAck(String ackId);

    /**
     * Method to retrieve a list of messages that have been ackable for a particular client.
     *
     * @param sessionId the client to get the list of messages for a client for.
     * @return a list of messages for a client.
     */
    List<TopicMessage> getSentMessagesForClient(SessionId sessionId);

}
