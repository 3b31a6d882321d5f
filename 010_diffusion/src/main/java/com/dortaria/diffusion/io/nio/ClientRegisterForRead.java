package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selector task for attaching new client connections to the event processing loop.
 *
 */
public final class ClientRegisterForRead implements SelectorThread.SelectorTask {

    private static final Logger LOG = LoggerFactory.getLogger(ClientRegisterForRead.class);

    private final SelectableChannel channel;
    private final ReadChannelHandler initialTaskHandler;
    private final SelectorRegistrant registrant;
    private final Executor inboundThreadPool;
    private final ByteBufferProvider byteBufferProvider;

    /**
     * Constructor.
     *
     * @param channel the selectable channel for the connection.
     * @param initialTaskHandler handles the initial data received from the channel.
     * @param inboundThreadPool the thread pool for InboundTasks. *not* the Selector's pool.
     * @param registrant the registrant for future events from thi channel.
     * @param byteBufferProvider the {@link ByteBufferProvider} for pooling ByteBuffers
     */
    public ClientRegisterForRead(
        final SelectableChannel channel,
        final ReadChannelHandler initialTaskHandler,
        final Executor inboundThreadPool,
        final SelectorRegistrant registrant,
        final ByteBufferProvider byteBufferProvider) {
        this.channel = channel;
        this.initialTaskHandler = initialTaskHandler;
        this.inboundThreadPool = inboundThreadPool;
        this.registrant = registrant;
        this.byteBufferProvider = byteBufferProvider;
    }

    @Override
    public void run(final Selector selector) {
        LOG.trace("registering with selector");

        // perform registration
        SelectionKey selectionKey;
        try {
            // A channel must be non-blocking before it can be registered with a selector.
            channel.configureBlocking(false);
            // Interest set 0 means the selector reports no readiness for this channel until
            // interest ops are added later. The key is handed to the first InboundTask.
            selectionKey = channel.register(selector, 0);
        } catch (IOException ex) {
            // Failure includes a channel that is already closed. The handler is closed with
            // UNEXPECTED_ERROR and no task is dispatched.
            LOG.debug("Unable to process registration ", ex);
            initialTaskHandler.closeTaskOnError(
                new MessageChannelException("Invalid channel",
                    ex,
                    MessageChannelClosedReason.UNEXPECTED_ERROR));
            return;
        }

        // dispatch the first task from a non blocking Selector thread
        inboundThreadPool.execute(
            new InboundTask(
                initialTaskHandler,
                selectionKey,
                byteBufferProvider,
                registrant,
                inboundThreadPool));
        LOG.trace("dispatched first task");
    }
}
