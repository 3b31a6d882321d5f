/*
 * Connects a client to the first reachable server in an ordered list, trying each entry's
 * transport in turn until one handshake succeeds. connect and reconnect differ only in the
 * HandshakeAdapter lambda they pass to beginCascade. beginCascade takes a direct buffer from the
 * network context's pool, wraps the request and limits in a CascadeContext, and hands it to
 * cascade, which walks the list and reports progress to the listener. A single
 * CascadeDriverContext is shared by every cascade; it holds the per-transport message channel
 * factories, the handshake factory and the thread pools. start asks that context to resolve its
 * background thread pool.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.http.PollingClientMessageChannel;
import com.dortaria.diffusion.comms.http.PollingClientOutboundHandshake;
import com.dortaria.diffusion.comms.websocket.MessageToClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import org.picocontainer.Startable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * {@link CascadeDriver} implementation.
 */
@Immutable
public final class CascadeDriverImpl implements CascadeDriver, Startable {

    /**
     * Shared by all connect and reconnect calls; each call builds its own CascadeContext around
     * it, so per-attempt state is not kept here.
     */
    private final CascadeDriverContext cascadeDriverContext;

    /**
     * Constructor.
     *
     * @param threadPools - the {@link CommonThreadPools}
     * @param networkContexts - the {@link NetworkContextPool}
     * @param networkChannelFactory - the {@link NetworkChannelFactory}
     */
    @SuppressWarnings("TypeMayBeWeakened")
    public CascadeDriverImpl(
        final CommonThreadPools threadPools,
        final NetworkContextPool networkContexts,
        final NetworkChannelFactory networkChannelFactory) {
        // One MessageToClientParser instance is captured by both the WebSocket and HTTP polling
        // channel factories, and compositeHandshakeFactory is passed as the handshake factory that
        // picks a handshake per transport.
        this.cascadeDriverContext = new CascadeDriverContext(
            networkChannelFactory,
            createMessageChannelFactories(
                new MessageToClientParser(),
                networkChannelFactory,
                networkContexts,
                threadPools),
            CascadeDriverImpl::compositeHandshakeFactory,
            threadPools);
    }

    /**
     * Package-private so callers can supply their own channel factory map and handshake factory
     * instead of the built-in WebSocket and polling ones.
     */
    CascadeDriverImpl(
        final NetworkChannelFactory networkChannelFactory,
        final Map<Transport, ClientMessageChannelFactory> messageChannelFactories,
        final CommonThreadPools threadPools,
        final OutboundHandshakeFactory handshakeFactory) {
        this.cascadeDriverContext = new CascadeDriverContext(
            networkChannelFactory,
            messageChannelFactories,
            handshakeFactory,
            threadPools);
    }

    /**
     * Part of the picocontainer Startable lifecycle; the background thread pool is resolved here
     * rather than in the constructor.
     */
    @Override
    public void start() {
        cascadeDriverContext.resolveBackgroundThreadPool();
    }

    /**
     * Nothing is released on stop; the driver holds no resources of its own beyond the shared
     * context.
     */
    @Override
    public void stop() {
    }

    @Override
    public ConnectionHandshakeResult connect(
        final List<? extends ServerDetails> serverDetailsList,
        final NetworkContext networkContext,
        final ConnectionRequest connectionRequest,
        final ConnectionHandshakeEventListener listener,
        final int maximumMessageSize) throws IOException {
        // The cast to ConnectionRequest holds because beginCascade passes this same
        // connectionRequest back into the adapter unchanged.
        return beginCascade(
            (initialBuffer, channel, handshake, request) ->
                handshake.connect(channel, (ConnectionRequest) request, initialBuffer),
            serverDetailsList,
            networkContext,
            listener,
            maximumMessageSize,
            connectionRequest);
    }

    @Override
    public ConnectionHandshakeResult reconnect(
        final List<? extends ServerDetails> serverDetailsList,
        final NetworkContext networkContext,
        final ReconnectionRequest reconnectionRequest,
        final ConnectionHandshakeEventListener listener,
        final int maximumMessageSize) throws IOException {
        // Same as connect, but the adapter calls handshake.reconnect, and the request passed
        // through is the ReconnectionRequest given here.
        return beginCascade(
            (initialBuffer, channel, handshake, request) ->
                handshake.reconnect(channel, (ReconnectionRequest) request, initialBuffer),
            serverDetailsList,
            networkContext,
            listener,
            maximumMessageSize,
            reconnectionRequest);
    }

    /**
     * Owns the initial buffer only until cascade returns or fails: it is released here on failure
     * but not on success.
     */
    private ConnectionHandshakeResult beginCascade(
        final HandshakeAdapter handshakeAdapter,
        final List<? extends ServerDetails> serverDetailsList,
        final NetworkContext networkContext,
        final ConnectionHandshakeEventListener listener,
        final int maximumMessageSize,
        final ConnectOrReconnectRequest request) throws IOException {
        // The list must not be empty, because the first entry sizes the buffer; with assertions
        // off, an empty list fails at get(0) instead.
        assert !serverDetailsList.isEmpty()
            : "At least one server details must be provided to allocate the buffer";

        // The buffer comes from the chosen network context's pool, so it must go back to that same
        // pool.
        final ByteBufferPool buffers = networkContext.getBufferPool();
        // Sized only by the first server's input buffer size and reused for every later attempt.
        // For example, if the list is [WebSocket with 64K, polling with 16K], every attempt uses a
        // 64K buffer.
        final ByteBuffer initialBuffer = buffers.provideDirect(
            serverDetailsList.get(0).getInputBufferSize());
        try {
            return cascade(
                new CascadeContext(
                    cascadeDriverContext,
                    handshakeAdapter,
                    initialBuffer,
                    networkContext,
                    request,
                    maximumMessageSize),
                serverDetailsList,
                listener);
        }
        catch (final Exception e) {
            // Any failure, including the exception that ends an exhausted cascade, returns the
            // buffer to the pool before rethrowing, so a failed connect leaks no pooled memory.
            buffers.release(initialBuffer);
            throw e;
        }
    }

    /**
     * Tries servers in list order and returns the first successful handshake. A
     * ConnectionException from setServerDetails or an IOException from the handshake moves on to
     * the next entry, whereas a SessionException stops the cascade at once.
     */
    private static ConnectionHandshakeResult cascade(
        final CascadeContext context,
        final List<? extends ServerDetails> serverDetailsList,
        final ConnectionHandshakeEventListener listener) throws IOException {
        // Holds only the most recent failure; earlier failures are dropped once a later one
        // replaces them.
        IOException lastException = null;
        for (final ServerDetails serverDetails : serverDetailsList) {
            // Reported before each attempt, including attempts that then fail while the server
            // details are being set.
            listener.onConnectionAttempt(serverDetails.getTransport());
            try {
                context.setServerDetails(serverDetails);
            }
            catch (final ConnectionException e) {
                // Failing to set up this server skips its handshake entirely and tries the next
                // entry.
                lastException = e;
                continue;
            }
            try {
                final ConnectionHandshakeResult result = context.handleConnection();
                listener.onConnection();
                return result;
            }
            catch (final SessionException e) {
                // A session-level rejection is treated as fatal, so later servers are not tried
                // even if some remain.
                listener.onFatalConnectionException();
                throw e;
            }
            catch (final IOException e) {
                // An ordinary I/O failure is remembered and the loop tries the next server.
                lastException = e;
            }
        }
        // Reached only when every entry has failed; the caller sees the last entry's failure. For
        // example, with [ws, polling] where both fail, the polling exception is thrown.
        listener.onTransportsExhausted();
        throw lastException;
    }

    /**
     * Create the {@link ClientMessageChannelFactory factories} for the transports.
     *
     * @param messageParser the {@link MessageToClientParser}
     * @param networkChannelFactory the {@link NetworkChannelFactory}
     * @param networkContexts the {@link NetworkContextPool}
     * @param threadPools the {@link CommonThreadPools}
     *
     * @return the new {@link ClientMessageChannelFactory factories}
     */
    private static Map<Transport, ClientMessageChannelFactory> createMessageChannelFactories(
        final MessageToClientParser messageParser,
        final NetworkChannelFactory networkChannelFactory,
        final NetworkContextPool networkContexts,
        final CommonThreadPools threadPools) {

        // An EnumMap keyed by transport; only WEBSOCKET and HTTP_POLLING get entries, so a lookup
        // for any other transport returns null.
        final Map<Transport, ClientMessageChannelFactory> messageChannelFactoryMap =
            new EnumMap<>(Transport.class);

        messageChannelFactoryMap.put(
            Transport.WEBSOCKET,
            (response, networkChannel, serverDetails, connectionType, connectionCapabilities,
                multiplexerClient, messageChannelListener, maximumMessageSize) -> {
                // Each WebSocket channel gets its own codec, limited by the maximum message size
                // passed in at channel creation.
                final WebSocketFrameCodec messageDeserialiser = new WebSocketFrameCodec(
                    new WebSocketMessageDeserialiser(messageParser),
                    maximumMessageSize,
                    true);
                // The channel's output buffer size comes from the server details that won the
                // cascade, and the protocol version comes from the handshake response.
                return new WebSocketMessageChannel(
                    networkChannel,
                    new ConnectionInfo(
                        connectionType,
                        connectionCapabilities,
                        response.getProtocolVersion(),
                        Integer.MAX_VALUE),
                    messageDeserialiser,
                    serverDetails.getOutputBufferSize(),
                    multiplexerClient,
                    messageChannelListener);
            }
        );

        messageChannelFactoryMap.put(
            Transport.HTTP_POLLING,
            (response, networkChannel, serverDetails, connectionType, connectionCapabilities,
                multiplexerClient, messageChannelListener, maximumMessageSize) -> {
                // The pool is looked up each time a channel is created, not once when the factory
                // is built.
                final ExecutionPool inboundThreadPool = threadPools.getDefaultInboundThreadPool();
                // Unlike WebSocket, a polling channel takes the next network context from the pool
                // and keeps the network channel factory. It also carries the session token and
                // cookie from the handshake response.
                return PollingClientMessageChannel.createPollingClientMessageChannel(
                    maximumMessageSize,
                    networkContexts.next(),
                    new ConnectionInfo(
                        connectionType,
                        connectionCapabilities,
                        response.getProtocolVersion(),
                        Integer.MAX_VALUE),
                    networkChannel,
                    networkChannelFactory,
                    messageParser,
                    response.getSessionToken(),
                    response.getSessionCookie(),
                    serverDetails,
                    inboundThreadPool,
                    multiplexerClient,
                    messageChannelListener);
            }
        );

        return messageChannelFactoryMap;
    }

    /**
     * Chooses the handshake implementation from the server's transport. For example, an
     * HTTP_POLLING entry uses PollingClientOutboundHandshake.FACTORY, and that factory then
     * creates the handshake.
     */
    private static OutboundHandshake compositeHandshakeFactory(
        final ServerDetails serverDetails,
        final int maximumMessageSize,
        final ScheduledExecutorService backgroundThreadPool) {
        final OutboundHandshakeFactory factory;
        final Transport transport = serverDetails.getTransport();
        switch (transport) {
            case HTTP_POLLING:
                factory = PollingClientOutboundHandshake.FACTORY;
                break;
            case WEBSOCKET:
                factory = WebSocketOutboundHandshake.FACTORY;
                break;
            // Any transport other than the two handled ones fails here; cascade's IOException
            // catch does not catch this, so the cascade stops.
            default:
                throw new IllegalArgumentException("Unsupported transport: " + transport);
        }

        return factory.create(
            serverDetails,
            maximumMessageSize,
            backgroundThreadPool);
    }

}
