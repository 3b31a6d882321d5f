package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Parameters used when creating an {@link OutboundConnectionImpl}.
 */
@Immutable
final class OutboundConnectionParameters {
    private final List<InternalServerDetails> serverDetailsList;
    private final ConnectionRequest connectionRequest;
    private final OutboundConnectionMessageHandler messageHandler;
    private final OutboundConnectionCallbacks connectionCallbacks;
    private final TopicAliasMap topicAliasMap;
    private final CascadeEventListener cascadeEventListener;

    /* package */ OutboundConnectionParameters(
            List<InternalServerDetails> serverDetailsList,
            ConnectionRequest connectionRequest,
            OutboundConnectionMessageHandler messageHandler,
            OutboundConnectionCallbacks connectionCallbacks,
            TopicAliasMap topicAliasMap,
            CascadeEventListener cascadeEventListener) {

        // The list is stored as passed, not copied. Changes the caller makes to it are visible
        // here.
        this.serverDetailsList = serverDetailsList;
        this.connectionRequest = connectionRequest;
        this.messageHandler = messageHandler;
        this.connectionCallbacks = connectionCallbacks;
        this.topicAliasMap = topicAliasMap;
        this.cascadeEventListener = cascadeEventListener;
    }

    /**
     * Getter.
     *
     * @return the input buffer size of the first server
     */
    public int getInputBufferSize() {
        // Host, port and buffer size all come from the first entry, so the list must not be empty
        // or get(0) throws IndexOutOfBoundsException.
        return serverDetailsList.get(0).getInputBufferSize();
    }

    /**
     * Getter.
     *
     * @return the server host
     */
    public String getServerHost() {
        return serverDetailsList.get(0).getHost();
    }

    /**
     * Getter.
     *
     * @return the server port
     */
    public int getServerPort() {
        return serverDetailsList.get(0).getPort();
    }

    /**
     * Getter.
     *
     * @return the list of server details
     */
    public List<InternalServerDetails> getAllServerDetails() {
        // The whole list goes to the cascade driver on reconnect. Entries after the first are used
        // only there.
        return serverDetailsList;
    }

    /**
     * Getter.
     *
     * @return connection request
     */
    public ConnectionRequest getConnectionRequest() {
        return connectionRequest;
    }

    /**
     * Getter.
     *
     * @return the message handler
     */
    public
    OutboundConnectionMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Getter.
     *
     * @return the connection callbacks.
     */
    public OutboundConnectionCallbacks getConnectionCallbacks() {
        return connectionCallbacks;
    }

    /**
     * Getter.
     *
     * @return the topic alias map
     */
    public TopicAliasMap getTopicAliasMap() {
        return topicAliasMap;
    }

    /**
     * Getter.
     *
     * @return cascade event listener
     */
    public CascadeEventListener getCascadeEventListener() {
        return cascadeEventListener;
    }
}
