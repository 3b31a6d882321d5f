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
 * Implementation of a {@link ReadSelector} used when acting as a client.
 * <p>
 * Registered channels are made non-blocking and registered with the
 * selector, after which an {@link AbstractReadSelector.InboundTask} is
 * dispatched to handle their input with the supplied handler.
 *
 */
public final class ClientReadSelector extends AbstractReadSelector {

    private static final Logger LOG =
            LoggerFactory.getLogger(ClientReadSelector.class);

    /**
     * Constructs a <code>ClientReadSelector</code>.
     * @param name name of the selector thread.
     * @param threadPool thread pool used by the {@code ReadSelector}.
     */
    public ClientReadSelector(String name, Executor threadPool) {
        super(name, threadPool);
    }

    /**
     * Registration is queued with request and done when the task is run with the selector.
     */
    public void register(SelectableChannel channel, ReadChannelHandler taskHandler) {
        request(new RegisterForRead(channel, taskHandler));
    }

    /**
     * {@link SelectorThread.SelectorTask} which registers the {@link SelectableChannel} using the supplied {@link Selector}.
     */
    private final class RegisterForRead implements SelectorThread.SelectorTask {
        private final SelectableChannel channel;

        private final ReadChannelHandler initialTaskHandler;

        RegisterForRead(SelectableChannel channel, ReadChannelHandler initialTaskHandler) {
            super();

            this.channel = channel;
            this.initialTaskHandler = initialTaskHandler;
        }

        @Override
        public void run(Selector selector) {
            LOG.trace("registering with selector");
            SelectionKey selectionKey;
            try {
                // The channel must be non-blocking before registering, or register throws
                // IllegalBlockingModeException.
                channel.configureBlocking(false);

                // Registered with no interest. Reading is first armed by ResumeRead after the
                // initial task has run.
                selectionKey = channel.register(selector, 0);
            } catch (IOException ex) {
                // On failure no task is created. The handler learns of it only through taskClosed.
                LOG.debug("Unable to process registration ", ex);

                initialTaskHandler.taskClosed(new MessageChannelException(ex.getMessage(), ex,
                    MessageChannelClosedReason.UNEXPECTED_ERROR));
                return;
            }

            // The first run does not read, so the handler is invoked on whatever its channel's
            // buffer already holds.
            executeTask(new InboundTask(initialTaskHandler, selectionKey));
            LOG.trace("dispatched first task");
        }
    }
}
