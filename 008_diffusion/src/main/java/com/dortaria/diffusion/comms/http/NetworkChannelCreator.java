package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Registration task to do the create channel call on a background thread.
 *
 */
final class NetworkChannelCreator implements Runnable {
    private static final Logger LOG = I18nLogger.getLogger(NetworkChannelCreator.class);
    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final NetworkContext networkContext;
    private final CompletableFuture<NetworkChannel> completionAction;

    /**
     * @param networkChannelFactory the factory for actually doing the creation
     * @param serverDetails the server details for this connection
     * @param networkContext the context for this connection
     * @param completionAction the action to complete on successful or
     *        unsuccessful creation of the channel
     */
    NetworkChannelCreator(
        NetworkChannelFactory networkChannelFactory,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        CompletableFuture<NetworkChannel> completionAction) {
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.networkContext = networkContext;
        this.completionAction = completionAction;
    }

    @Override
    public void run() {
        // Runs on a non-multiplexer thread, so the blocking channel creation does not hold up the
        // multiplexer.
        final ByteBufferPool buffers = networkContext.getBufferPool();
        try {
            //This buffer is for the initial part of the handshake
            final ByteBuffer initialBuffer = buffers.provideDirect(
                serverDetails.getInputBufferSize());
            // Declared outside the try so the value survives the finally block that releases the
            // buffer.
            NetworkChannel networkChannel = null;
            try {
                networkChannel = networkChannelFactory
                    .createChannel(serverDetails,
                        initialBuffer, networkContext);
            } finally {
                // The buffer goes back to the pool whether createChannel returns or throws.
                buffers.release(initialBuffer);
            }
            // Dependent actions already registered on the future, such as the state update in
            // connect(), run on this thread.
            completionAction.complete(networkChannel);
        } catch (ConnectionException e) {
            LOG.debug("Can't create a new network channel", e);
            completionAction.completeExceptionally(e);
        }
    }
}
