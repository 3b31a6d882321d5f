package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.connection.server.InboundHandshake;
import com.dortaria.diffusion.comms.http.HTTPConnectionSession;
import com.dortaria.diffusion.http.InternalHTTPRequest;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.topics.Topic;

/**
 * The part of the server implementation that is exposed as a client service.
 */
public interface InternalClient extends ClientSession, Sender,
    HTTPConnectionSession, JournableClient {

    /**
     * @return the message channel.
     */
    MessageChannel getMessageChannel();

    /**
     * Set the last poll request details.
     *
     * @param channel     request channel
     * @param httpRequest poll request
     */
    void setLastPollRequest(
        NonBlockingWritableNetworkChannel channel,
        InternalHTTPRequest httpRequest);

    /**
     * Close this client if it is an HTTP client that has not been used
     * recently and does not have an active subscription.
     */
    void checkConnection();

    /**
     * Thread affinity key for this client inboundMessages processing.
     *
     * @return the inbound thread affinity key.
     */
    Object inboundThreadAffinityKey();

    /**
     * @param messagesSent number of messages sent
     */
    void updateOutboundStatistics(int messagesSent);

    /**
     * Obtain the connector to which this session is connected.
     *
     * @return connector name
     */
    String getConnectorName();

    /**
     * Set the removal state for a remote topic.
     *
     * @param topic     the remote topic
     * @param isRemoved {@code true} if a topic was removed, else
     *                  {@code false}
     */
    void setRemoteTopicRemovalState(Topic topic, boolean isRemoved);

    /**
     * Set conflation on this client.
     *
     * @param enable - true enables conflation
     */
    void setConflation(boolean enable);

    /**
     * Return true if this client is conflating.
     *
     * @return true if this client is conflating.
     */
    boolean isConflating();

    /**
     * @param highNotify high notify threshold
     * @param lowNotify low notify threshold
     *
     * @deprecated setting queue notification thresholds is no longer
     * meaningful.
     */
    @Deprecated
    void setQueueNotificationThresholds(int highNotify, int lowNotify);

    /**
     * Notifies the {@code ConnectionHandler} that a reconnection has started.
     *
     * @return the response code.
     */
    ResponseCode startReconnection();

    /**
     * Notifies the {@code ConnectionHandler} that a connection has completed.
     *
     * @param version      the version of the protocol
     * @param handshake    the handshake that was used to create the connection.
     * @param channelFactory the factory that will be used to create channels
     *                           once this succeeds.
     */
    void completeConnection(
        ProtocolVersion version,
        InboundHandshake handshake,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory);

    /**
     * Notifies the {@code ConnectionHandler} that a reconnection has completed.
     *
     * @param sessionId the session ID
     * @param requestMessage the reconnection request
     * @param connectRequest the original connection request
     * @param channelFactory the factory that will be used to create
     *                                   channels once this succeeds.
     * @param clientInfo the client information
     */
    void completeReconnection(
        String sessionId,
        ReconnectionRequest requestMessage,
        InboundHandshake connectRequest,
        MessageChannelFactory<? super ServerSessionMessageChannelListener> channelFactory,
        ClientInfo clientInfo);
}
