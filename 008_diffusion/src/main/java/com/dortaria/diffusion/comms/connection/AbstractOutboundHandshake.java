package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.Deserialised;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for implementations of outbound handshake. It holds the details of the server and
 * reads the server's answer, giving up when the connection timeout of the server details passes
 * without data.
 */
public abstract class AbstractOutboundHandshake implements OutboundHandshake {

    private final ServerDetails theServerDetails;

    /**
     * Schedules the read timeouts; null leaves reads without a timeout.
     */
    private final ScheduledExecutorService theBackgroundThreadPool;

    /**
     * Constructor.
     *
     * @param serverDetails Diffusion server details.
     * @param backgroundThreadPool the background thread pool.
     */
    protected AbstractOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool) {
        theServerDetails = serverDetails;
        theBackgroundThreadPool = backgroundThreadPool;
    }

    /**
     * @return the details of the server this handshake connects to.
     */
    protected final ServerDetails getServerDetails() {
        return theServerDetails;
    }

    /**
     * Read from a blocking channel, waiting no longer than the connection timeout.
     * <p>
     * When the timeout passes, the reading thread is interrupted, which closes the channel, and the
     * read fails with {@link ConnectionException}.
     *
     * @param channel the channel to read from.
     * @param buffer the buffer to read into.
     * @return the number of bytes read, or -1 at the end of the stream.
     * @throws IOException if the read fails or times out.
     */
    protected final int readWithTimeout(ByteSource channel, ByteBuffer buffer) throws IOException {
        final long timeout = theServerDetails.getConnectionTimeout();
        if (theBackgroundThreadPool == null || timeout <= 0) {
            return channel.read(buffer);
        }

        final Thread reader = Thread.currentThread();
        final AtomicBoolean finished = new AtomicBoolean();
        final AtomicBoolean interrupted = new AtomicBoolean();
        final ScheduledFuture<?> timer =
            theBackgroundThreadPool.schedule(() -> {
                synchronized (finished) {
                    if (!finished.get()) {
                        interrupted.set(true);
                        reader.interrupt();
                    }
                }
            }, timeout, TimeUnit.MILLISECONDS);
        try {
            return channel.read(buffer);
        }
        catch (ClosedByInterruptException e) {
            throw new ConnectionException(
                "No response from " + theServerDetails + " within " + timeout + "ms", e);
        }
        finally {
            // Once the read is marked finished the timer can no longer interrupt; if it already
            // has, clear the interrupt it raised so it does not reach the caller.
            timer.cancel(false);
            synchronized (finished) {
                finished.set(true);
            }
            if (interrupted.get()) {
                Thread.interrupted();
            }
        }
    }

    /**
     * Read the connection response.
     * <p>
     * Blocks until the response is complete.
     *
     * @param channel the channel to read from.
     * @param buffer the buffer holding the bytes already read, ready to be read from; more bytes
     *        are read into it as needed.
     * @param deserialiser reads the response from the buffer.
     * @return the connection response.
     * @throws SessionException if the response code is a refusal.
     * @throws IOException if the channel cannot be read, it ends before the response is complete
     *         or the response is not recognised.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected final ConnectionResponse readConnectionResponse(
        ByteSource channel,
        ByteBuffer buffer,
        ByteBufferDeserialiser deserialiser) throws IOException {

        while (true) {
            final int start = buffer.position();
            final Deserialised<ConnectionResponse> result = deserialiser.read(buffer);

            switch (result.getResult()) {
                case SUCCESS:
                    // A refusal, such as a failed authentication, ends the handshake with its exception.
                    result.getValue().getCode().checkSuccess();
                    return result.getValue();

                case INSUFFICIENT_DATA:
                    // Keep the partial response and read more after it.
                    buffer.position(start);
                    buffer.compact();
                    final int count = readWithTimeout(channel, buffer);
                    buffer.flip();
                    if (count == -1) {
                        throw new ConnectionException("Connection closed before the connection response was read");
                    }
                    break;

                case DISCARDED:
                    // A frame read and dropped before the response, such as a WebSocket ping.
                    break;

                default:
                    throw new ConnectionException("Unrecognised connection response");
            }
        }
    }
}
