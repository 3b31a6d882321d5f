package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.message.CommandMessage;

/**
 * Abstract base class for handling remote service routing.
 */
public abstract class RemoteServiceRouter {
    /**
     * The remote service topic data on which this router operates.
     */
    private final RemoteServiceTopicDataImpl theService;
    /**
     * The primary source for the remote service.
     */
    private RemoteSource thePrimarySource;

    /**
     * The routers' send methods return false whenever the primary source is null.
     */
    public RemoteServiceRouter(
            RemoteServiceTopicDataImpl service,
            RemoteSource primarySource) {

        theService = service;
        thePrimarySource = primarySource;
    }

    public final RemoteServiceTopicDataImpl getService() {
        return theService;
    }

    /**
     * Set the source for this service.
     */
    public final synchronized void setPrimarySource(RemoteSource source) {
        // Setting null marks the service as having no source. From then on the routers' send
        // methods return false.
        thePrimarySource = source;
    }

    /**
     * Get the source for this service.
     */
    public final RemoteSource getPrimarySource() {
        return thePrimarySource;
    }

    /**
     * Send a command message to the service.
     */
    abstract boolean sendCommandToService(CommandMessage message);

    /**
     * Send a client command message to the service.
     */
    abstract boolean sendClientCommandToService(ClientDetails client, CommandMessage message);

    /**
     * Close the sources when the topic has been removed.
     */
    abstract void topicRemoved();

    /**
     * Inform the router that a source has closed.
     */
    abstract void sourceClosed(RemoteSource source, RemoteServiceCloseReason reason);
}
