/*
 * Runs a remote service over an EventPublisherConnection. The lifecycle hooks of RemoteServiceImpl
 * (connect, close, send, connected state) are passed on to that connection. This object is also
 * the connection's listener. Messages from the server that are commands go to messageReceived, and
 * a disconnect goes to connectionLost. Message creation expands the topic name first and refuses
 * the domain topic itself.
 */
package com.dortaria.diffusion.api.internal.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.evpub.EventPublisherConnection;
import com.dortaria.diffusion.api.evpub.EventPublisherListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.remote.RemoteServiceListener;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventPublisherRemoteService extends RemoteServiceImpl implements
    EventPublisherListener {

    private static final Logger LOG = LoggerFactory.getLogger(EventPublisherRemoteService.class);

    private EventPublisherConnection theConnection;

    public EventPublisherRemoteService(ServerDetails serverDetails,
            String registrationTopicName, String domainTopicName,
            RemoteServiceListener listener) throws APIException {

        super(serverDetails, registrationTopicName, domainTopicName, listener);

        // Passing this as the listener sends server messages and disconnects back into
        // messageFromServer and serverDisconnected. The connection is created after the superclass
        // constructor has run.
        theConnection = new EventPublisherConnection(serverDetails, this);
    }

    @Override
    public void setMessageQueueSize(int messageQueueSize) {
        theConnection.setMessageQueueSize(messageQueueSize);
    }

    @Override
    public int getMessageQueueSize() {
        return theConnection.getMessageQueueSize();
    }

    @Override
    public TopicMessage createLoadMessage(String topicName, int capacity) throws APIException {

        // Checked before expandTopicName, so a null name gives an APIException rather than failing
        // inside the expansion.
        if (topicName == null) {
            throw new APIException("Null topic name");
        }

        String fullTopicName = expandTopicName(topicName);

        // The check uses the expanded name, so a short name and its full form are treated the same
        // way.
        if (fullTopicName.equals(getDomainTopicName())) {
            throw new APIException("Can not create messages for the domain topic");
        }

        return theConnection.createLoadMessage(fullTopicName, capacity);
    }

    @Override
    public final TopicMessage createDeltaMessage(String topicName, int capacity)
            throws APIException {

        if (topicName == null) {
            throw new APIException("Null topic name");
        }

        String fullTopicName = expandTopicName(topicName);

        // Same check as in createLoadMessage, with a different error text.
        if (fullTopicName.equals(getDomainTopicName())) {
            throw new APIException("Can't create messages for the domain topic");
        }

        return theConnection.createDeltaMessage(fullTopicName, capacity);
    }

    @Override
    boolean doConnect() throws APIException {

        // Connects only when not already connected. The return value says whether a connect was
        // made: true after connecting, false if the connection was already up.
        if (!theConnection.isConnected()) {
            theConnection.connect();
            return true;
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        return theConnection.isConnected();
    }

    @Override
    boolean doClose() {

        // Returns whatever the connection reports for the close.
        return theConnection.close();
    }

    @Override
    public void doSend(TopicMessage message) throws APIException {
        theConnection.send(message);
    }

    @Override
    public void messageFromServer(EventPublisherConnection connection,
            TopicMessage message) {

        // Messages should be the CommandMessage
        TopicMessageImpl messageImpl = (TopicMessageImpl) message;
        if (messageImpl.isCommand()) {

            // Send to remote service interested
            messageReceived((CommandMessage) message);
        }
        else {
            // Non-command messages are dropped; they are logged only when debug logging is on.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Invalid message received - not a command : {}", message);
            }
        }
    }

    @Override
    public void serverDisconnected(EventPublisherConnection connection) {
        // Every disconnect reported by the connection, whatever its cause, goes to connectionLost.
        connectionLost();
    }
}
