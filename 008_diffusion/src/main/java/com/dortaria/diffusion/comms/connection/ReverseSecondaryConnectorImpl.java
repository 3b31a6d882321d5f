/*
 * Runs a client connection handshake over a reverse channel that wraps a NetworkChannel the caller
 * already holds. start must run before connect, because it caches the background thread pool that
 * connect passes to the handshake factory; until then that field is null. connect takes a pooled
 * direct buffer, creates the reverse channel, tells the listener about the attempt, and sends the
 * caller's ConnectionRequest. A successful response code yields a ConnectionHandshakeResult that
 * also carries the message channel factory, so the message channel can be built later from the
 * response. Any Exception releases the buffer, closes the caller's channel, reports a fatal error
 * to the listener and is rethrown.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.websocket.MessageToClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import org.picocontainer.Startable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link ReverseSecondaryConnector}
 */
@Immutable
public final class ReverseSecondaryConnectorImpl implements ReverseSecondaryConnector, Startable {

    private final NetworkChannelFactory theNetworkChannelFactory;
    private final ClientMessageChannelFactory theMessageChannelFactory;
    private final OutboundHandshakeFactory theHandshakeFactory;
    private final CommonThreadPools theThreadPools;
    /**
     * Volatile so that the pool written by start is visible to connect when it runs on another
     * thread.
     */
    private volatile ScheduledExecutorService theBackgroundThreadPool;

    /**
     * Constructor.
     *
     * @param networkChannelFactory the network channel factory to use.
     */
    public ReverseSecondaryConnectorImpl(NetworkChannelFactory networkChannelFactory, CommonThreadPools threadPools) {
        // The default message channel factory builds a WebSocketMessageChannel. Its ConnectionInfo
        // takes the protocol version from the handshake response and Integer.MAX_VALUE as its last
        // argument. Its frame codec is limited to the maximum message size given when the factory
        // is invoked, and the channel is given the server's output buffer size.
        this(
                networkChannelFactory,
                (
                        response,
                        networkChannel,
                        serverDetails,
                        connectionType,
                        connectionCapabilities,
                        multiplexerClient,
                        messageChannelListener,
                        maximumMessageSize) ->
                        new WebSocketMessageChannel(
                                networkChannel,
                                new ConnectionInfo(
                                        connectionType,
                                        connectionCapabilities,
                                        response.getProtocolVersion(),
                                        Integer.MAX_VALUE),
                                new WebSocketFrameCodec(
                                        new WebSocketMessageDeserialiser(
                                                new MessageToClientParser()),
                                        maximumMessageSize,
                                        true),
                                serverDetails.getOutputBufferSize(),
                                multiplexerClient,
                                messageChannelListener),
                WebSocketOutboundHandshake.FACTORY,
                threadPools);
    }

    /* package */ ReverseSecondaryConnectorImpl(
            NetworkChannelFactory networkChannelFactory,
            ClientMessageChannelFactory messageChannelFactory,
            OutboundHandshakeFactory handshakeFactory,
            CommonThreadPools threadPools) {

        theNetworkChannelFactory = networkChannelFactory;
        theMessageChannelFactory = messageChannelFactory;
        theThreadPools = threadPools;
        theHandshakeFactory = handshakeFactory;
    }

    @Override
    public void start() {
        // Caches the pool once, so connect does not look it up on every call.
        theBackgroundThreadPool = theThreadPools.getBackgroundThreadPool();
    }

    /**
     * Does nothing; the thread pool belongs to CommonThreadPools and is not shut down here.
     */
    @Override
    public void stop() {
    }

    @Override
    public ConnectionHandshakeResult connect(
            NetworkChannel networkChannel,
            ServerDetails serverDetails,
            NetworkContext networkContext,
            ConnectionRequest connectionRequest,
            ConnectionHandshakeEventListener listener,
            int maximumMessageSize) throws IOException {

        final ByteBufferPool buffers = networkContext.getBufferPool();
        // The buffer size comes from the server details. On success the buffer passes to the
        // result; on failure it is released in the catch block.
        final ByteBuffer initialBuffer = buffers.provideDirect(serverDetails.getInputBufferSize());

        try {
            // Wraps the given networkChannel instead of opening a new connection, so the handshake
            // runs over a link that already exists.
            final NetworkChannel channel =
                    theNetworkChannelFactory.createReverseChannel(serverDetails, initialBuffer, networkChannel);

            // Called before the handshake starts, with the server's transport, so the listener
            // sees the attempt even if it fails.
            listener.onConnectionAttempt(serverDetails.getTransport());

            final OutboundHandshake handshake =
                    theHandshakeFactory.create(serverDetails, maximumMessageSize, theBackgroundThreadPool);

            // Uses the ordinary connect handshake with the caller's request, not reverseConnect,
            // because here this side acts as the client.
            final ConnectionResponse connectionResponse = handshake.connect(channel, connectionRequest, initialBuffer);
            final ResponseCode responseCode = connectionResponse.getCode();

            // Any response code whose isSuccess is true is accepted; a failure code raises
            // SessionEstablishmentException.
            if (!responseCode.isSuccess()) {
                throw new SessionEstablishmentException(
                        "Reverse client connection failed with " + responseCode);
            }

            // Reached only after a successful response, so onConnection never follows
            // onFatalConnectionException for the same call.
            listener.onConnection();

            // Carries the message channel factory so the caller can build the message channel from
            // the response later.
            return new ConnectionHandshakeResult(
                    channel,
                    initialBuffer,
                    connectionResponse,
                    serverDetails,
                    theMessageChannelFactory);
        }
        catch (Exception ex) {
            // Catches Exception, not Throwable, so an Error skips this cleanup. The close is
            // applied to the caller's networkChannel rather than to the wrapping channel, and the
            // listener hears of the failure before the exception is rethrown.
            buffers.release(initialBuffer);
            networkChannel.close();
            listener.onFatalConnectionException();
            throw ex;
        }
    }

    /* package */ ClientMessageChannelFactory getMessageChannelFactory() {
        // Returns the factory chosen at construction, which is the default lambda when the public
        // constructor was used.
        return theMessageChannelFactory;
    }
}
