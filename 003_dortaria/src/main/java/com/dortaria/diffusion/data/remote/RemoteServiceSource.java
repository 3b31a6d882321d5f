/*
 * Adapts a MessageSource to the RemoteSource hooks for a remote service: it never reports itself
 * as a relay, and its connection checks, sends and closes all go to the source cast to
 * EventConnection.
 */
package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.EventConnection;

/**
 * The RemoteServiceSource extends RemoteSource to implement handing of remote service sources.
 */
public class RemoteServiceSource extends RemoteSource {

    public RemoteServiceSource(MessageSource source, RemoteControlTopicDataImpl controlData) {
        super(source, controlData);
    }

    /**
     * @see RemoteSource#isRelay()
     */
    @Override
    boolean isRelay() {
        // Returning false means RemoteServiceSingleRouter.topicRemoved closes this source when the
        // service topic is removed.
        return false;
    }

    /**
     * @see RemoteSource#isConnected()
     */
    @Override
    boolean isConnected() {
        // The message source must be an EventConnection, or this cast and the ones below throw
        // ClassCastException.
        return ((EventConnection) getMessageSource()).isConnected();
    }

    /**
     * @see RemoteSource#doSend(com.dortaria.diffusion.api.message.TopicMessage)
     */
    @Override
    boolean doSend(TopicMessage message) throws APIException {
        // The connection's send result is returned as is, and any APIException passes to the
        // caller.
        return ((EventConnection) getMessageSource()).send(message);
    }

    /**
     * @see RemoteSource#doClose()
     */
    @Override
    void doClose() {
        ((EventConnection) getMessageSource()).close();
    }
}
