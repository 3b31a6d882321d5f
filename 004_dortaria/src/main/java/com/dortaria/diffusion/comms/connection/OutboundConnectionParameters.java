package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import net.jcip.annotations.Immutable;

/**
 * Parameters used when creating an {@link OutboundConnectionImpl}.
 */
@Immutable
final class OutboundConnectionParameters {
    private final ServerDetails serverDetails;
    private final int reconnectPeriod;
    private final OutboundConnectionMessageHandler messageHandler;
    private final OutboundConnectionCallbacks connectionCallbacks;

    /* package */ OutboundConnectionParameters(
            ServerDetails serverDetails,
            int reconnectPeriod,
            OutboundConnectionMessageHandler messageHandler,
            OutboundConnectionCallbacks connectionCallbacks) {

        this.serverDetails = serverDetails;
        this.reconnectPeriod = reconnectPeriod;
        this.messageHandler = messageHandler;
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Getter.
     *
     * @return the input buffer size of the server connected to
     */
    public int getInputBufferSize() {
        return serverDetails.getInputBufferSize();
    }

    /**
     * Getter.
     *
     * @return the time in milliseconds that the connection may be reconnected within, the
     *         reconnection timeout of the connection request
     */
    public long getReconnectPeriod() {
        return reconnectPeriod;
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

    @Override
    public String toString() {
        return serverDetails.getHost() + ":" + serverDetails.getPort();
    }
}
