package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.message.CommandMessage;

/**
 * Router to handle remote service topic data not operating in duplicate service mode.
 * All messages are sent to the currently open primary source for the remote service.
 */
public final class RemoteServiceSingleRouter extends RemoteServiceRouter {

    public RemoteServiceSingleRouter(
            RemoteServiceTopicDataImpl topicData,
            RemoteSource remoteSource) {

        super(topicData, remoteSource);
    }

    /**
     * @see RemoteServiceRouter#sendCommandToService(CommandMessage)
     */
    @Override
    boolean sendCommandToService(CommandMessage message) {
        RemoteSource source = getPrimarySource();
        if (source != null) {
            return source.send(message);
        } else {
            return false;
        }
    }

    /**
     * @see RemoteServiceRouter#sendClientCommandToService(ClientDetails, CommandMessage)
     */
    @Override
    boolean sendClientCommandToService(ClientDetails client, CommandMessage message) {
        String clientId = client.getClientID();

        RemoteSource source = getPrimarySource();
        if (source != null) {
            // If source does not know of client, register client first, as the
            // service may not be able to handle requests for unknown sessions.
            if (!source.knowsClient(clientId)) {
                // An unknown client is registered with the source before its message is sent. If
                // registration fails, the message is not sent and false is returned.
                if (!getService().getControlData().sendClientMessageToSource(source, client)) {
                    return false;
                }
            }
            return source.send(message);
        } else {
            return false;
        }
    }

    /**
     * @see RemoteServiceRouter#topicRemoved()
     */
    @Override
    public void topicRemoved() {
        RemoteSource source = getPrimarySource();
        // Relay sources are left open when the topic is removed. Only a non-relay primary is
        // closed.
        if (source != null && !source.isRelay()) {
            source.close(RemoteServiceCloseReason.UNKNOWN);
        }
    }

    @Override
    void sourceClosed(RemoteSource source, RemoteServiceCloseReason reason) {
        // The closure of any source other than the primary is ignored. The primary is cleared
        // before the service is closed, so later sends return false.
        if (source == getPrimarySource()) {
            setPrimarySource(null);
            getService().closeService(reason);
        }
    }
}
