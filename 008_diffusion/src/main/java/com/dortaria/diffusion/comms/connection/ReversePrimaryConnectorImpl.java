/*
 * Opens a reverse connection from this server to a remote primary, runs a reverse handshake over
 * it, and returns the open channel with its buffer. connect takes a direct buffer from the network
 * context's pool and hands it to doConnect, which creates the channel, builds the handshake and
 * sends a ReverseConnectionRequest. A failure inside doConnect closes the channel, and connect
 * then returns the buffer to the pool. On success the channel and buffer both pass to the returned
 * result, and neither is released here.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link ReversePrimaryConnector}
 */
@Immutable
public final class ReversePrimaryConnectorImpl implements ReversePrimaryConnector {

    /**
     * Holds the three collaborators set at construction; connect reads them but never changes
     * them, which keeps the class immutable.
     */
    private final NetworkChannelFactory theNetworkChannelFactory;
    private final OutboundHandshakeFactory theOutboundHandshakeFactory;
    private final CommonThreadPools theThreadPools;

    /**
     * Constructor.
     *
     * @param networkChannelFactory the network channel factory to use.
     */
    public ReversePrimaryConnectorImpl(
            CommonThreadPools threadPools,
            NetworkChannelFactory networkChannelFactory) {

        // Uses the WebSocket handshake factory; the package-private constructor lets another
        // OutboundHandshakeFactory be supplied instead.
        this(threadPools, networkChannelFactory, WebSocketOutboundHandshake.FACTORY);
    }

    /* package */ ReversePrimaryConnectorImpl(
            CommonThreadPools threadPools,
            NetworkChannelFactory networkChannelFactory,
            OutboundHandshakeFactory handshakeFactory) {

        theThreadPools = threadPools;
        theNetworkChannelFactory = networkChannelFactory;
        theOutboundHandshakeFactory = handshakeFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("PMD.ProhibitThrowingThrowable")
    public ReversePrimaryConnectionResult connect(
            String remoteServerName,
            String requestId,
            String serverUUID,
            ServerDetails serverDetails,
            NetworkContext networkContext,
            int maximumMessageSize) throws IOException {

        final ByteBufferPool buffers = networkContext.getBufferPool();
        // Sized by the server's input buffer size. On success this buffer is not released, because
        // the returned result carries it.
        final ByteBuffer initialBuffer = buffers.provideDirect(serverDetails.getInputBufferSize());

        try {
            return doConnect(
                    remoteServerName,
                    requestId,
                    serverUUID,
                    serverDetails,
                    networkContext,
                    maximumMessageSize,
                    initialBuffer);
        }
        catch (IOException ex) {
            // Returns the pooled buffer before the IOException propagates unchanged, so a failed
            // attempt does not hold on to a pooled buffer.
            buffers.release(initialBuffer);
            throw ex;
        }
        catch (Throwable ex) {
            buffers.release(initialBuffer);
            // Any other Throwable, including runtime exceptions and Errors, also releases the
            // buffer and is then wrapped, so callers see a ConnectionException.
            throw new ConnectionException("Reverse connection exception", ex);
        }
    }

    private ReversePrimaryConnectionResult doConnect(
            String remoteServerName,
            String requestId,
            String serverUUID,
            ServerDetails serverDetails,
            NetworkContext networkContext,
            int maximumMessageSize,
            ByteBuffer initialBuffer) throws IOException {

        // The channel reads into initialBuffer. If createChannel itself throws, there is no
        // channel to close, and connect releases the buffer.
        final NetworkChannel networkChannel =
                theNetworkChannelFactory.createChannel(serverDetails, initialBuffer, networkContext);

        try {
            // The background thread pool is fetched on every call rather than cached at
            // construction.
            final OutboundHandshake handshake =
                    theOutboundHandshakeFactory.create(
                            serverDetails,
                            maximumMessageSize,
                            theThreadPools.getBackgroundThreadPool());

            // The request always carries ProtocolVersion.CURRENT_VERSION; this method does not
            // negotiate a version.
            final ReverseConnectionRequest request =
                    new ReverseConnectionRequest(remoteServerName, requestId, serverUUID, ProtocolVersion.CURRENT_VERSION);

            final ConnectionResponse connectionResponse = handshake.reverseConnect(networkChannel, request, initialBuffer);
            final ResponseCode responseCode = connectionResponse.getCode();

            // Only REVERSE_CONNECTION_ACCEPTED counts as success; any other response code raises a
            // ConnectionException naming the server and the code.
            if (responseCode != ResponseCode.REVERSE_CONNECTION_ACCEPTED) {
                throw new ConnectionException(
                        "Reverse connection to " + serverDetails + " has failed with " + responseCode);
            }
        }
        catch (Throwable ex) {
            // Closes the channel on any failure after it was created, then rethrows so that
            // connect can release the buffer.
            networkChannel.close();
            throw ex;
        }
        // Ownership of the channel and initialBuffer passes to the caller through the result.
        return new ReversePrimaryConnectionResult(networkChannel, initialBuffer, serverDetails);
    }
}
