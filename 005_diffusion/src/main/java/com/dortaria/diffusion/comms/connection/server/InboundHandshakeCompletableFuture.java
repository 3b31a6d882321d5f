package com.dortaria.diffusion.comms.connection.server;

import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.message.MessageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the CompletableFuture provided to the InboundHandshake.
 * This delegates all methods to CompletableFuture and provides the InboundHandshake
 * implementation of {@see InboundHandshake#respond} and {@see InboundHandshake#complete}
 *
 */
public abstract class InboundHandshakeCompletableFuture extends CompletableFuture<MessageChannel>
    implements InboundHandshake {

    private static final Logger LOG =
        LoggerFactory.getLogger(InboundHandshakeCompletableFuture.class);

    private final ByteSink channel;
    private final long writeTimeout;

    /**
     * Constructor.
     *
     * @param channel channel to write to when task complete
     * @param writeTimeout timeout for writes
     */
    protected InboundHandshakeCompletableFuture(ByteSink channel, long writeTimeout) {
        this.channel = channel;
        this.writeTimeout = writeTimeout;
    }

    @Override
    public final ByteBuffer complete(ConnectionResponse response, MessageChannel messageChannel, int maximumQueueSize)
        throws IOException {
        // complete returns false only if the future was already completed. join then surfaces how:
        // an IOException cause is rethrown unwrapped, any other cause is wrapped in
        // ConnectionException, and cancellation, as done by respond, means the handshake was
        // rejected. A prior normal completion lets join return, and the OK response is still
        // formatted.
        if (!complete(messageChannel)) {
            try {
                join();
            }
            catch (CompletionException e) {
                final Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException)cause;
                }
                else {
                    throw new ConnectionException("Handshake failed", cause);
                }
            }
            catch (CancellationException e) {
                throw new ConnectionException("Handshake rejected");
            }
        }
        return formatOK(response, maximumQueueSize);
    }

    @Override
    public final void respond(ConnectionResponse response) {
        try {
            // A write failure is only logged at debug. The finally block cancels the future either
            // way, so a later complete call fails with "Handshake rejected".
            channel.write(formatResponse(response), writeTimeout);
        }
        catch (IOException e) {
            LOG.debug("failure writing rejection response", e);
        }
        finally {
            // For CompletableFuture the mayInterruptIfRunning flag has no effect.
            cancel(false);
        }
    }

    /**
     * Format response, given a ConnectionResponse object.
     *
     * @param response ConnectionResponse
     */
    protected abstract ByteBuffer formatResponse(ConnectionResponse response);

    /**
     * Format OK response. Defaults to just formatResponse.
     *
     * @param response ConnectionResponse
     * @param maximumQueueSize the session's maximum queue size
     */
    protected ByteBuffer formatOK(ConnectionResponse response, int maximumQueueSize) {
        return formatResponse(response);
    }
}
