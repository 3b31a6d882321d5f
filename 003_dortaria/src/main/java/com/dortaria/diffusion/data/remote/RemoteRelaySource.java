/*
 * Remote source for a message source that is a server connection: addSource in the control topic
 * creates one for SERVER-type sources, and connection state, sending and closing are each passed
 * straight to that connection.
 */
package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A remote source backed by a server connection.
 *
 */
public class RemoteRelaySource extends RemoteSource {

    /**
     * Constructor.
     * @param source
     * @param controlData
     */
    public RemoteRelaySource(MessageSource source, RemoteControlTopicDataImpl controlData) {
        super(source, controlData);
    }

    @Override
    boolean isRelay() {
        return true;
    }

    @Override
    boolean isConnected() {
        // The cast requires the message source given to the constructor to be a ServerConnection.
        return ((ServerConnection)getMessageSource()).isConnected();
    }

    @Override
    boolean doSend(TopicMessage message) throws APIException {
        // The connection's send result is returned as is, so false means the message was not sent.
        return ((ServerConnection)getMessageSource()).send(message);
    }

    @Override
    void doClose() {
        ((ServerConnection)getMessageSource()).close();
    }
}
