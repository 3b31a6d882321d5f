package com.dortaria.diffusion.io.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for registering channels with a selector.
 * <P>
 *
 */
public class SelectorRegistrant {

    private final SelectorThread selectorThread;

    private static final Logger LOG =
        LoggerFactory.getLogger(SelectorRegistrant.class);

    /**
     * @param selectorThread the selector thread to use for registering channels
     * .
     */
    public SelectorRegistrant(final SelectorThread selectorThread) {
        this.selectorThread = selectorThread;
    }

    /**
     * Register a selectable channel for read with a selector.
     *
     * @param channel a channel to be read.
     * @param task task to execute when the channel is ready for reading.
     */
    public void registerForRead(
            final SelectableChannel channel,
            final InboundTask task) {
        // Checked on the caller's thread. Registering with a thread that is not running throws
        // instead of queueing.
        if (!selectorThread.isRunning()) {
            throw new IllegalArgumentException(
                "Unable to register channel as selector thread is not "
                + "running.");
        }

        // The change is queued to the selector thread, so this method returns before the channel
        // is registered.
        selectorThread.request(new SelectorThread.SelectorTask() {
            @Override
            public void run(final Selector selector) {
                SelectionKey key = channel.keyFor(selector);
                // A valid existing key keeps its other interest bits: OP_WRITE (4) | OP_READ (1)
                // gives 5. Only the read task in its attachment is replaced, so any write task
                // stays.
                if (key != null && key.isValid()) {
                    int prevOps = key.interestOps();
                    key.interestOps(prevOps | SelectionKey.OP_READ);
                    ((KeyAttachment) key.attachment()).setReadTask(task);
                } else {
                    try {
                        // With no key, or an invalid one, the channel is registered afresh with
                        // only OP_READ and a new attachment.
                        KeyAttachment attachment = new KeyAttachment();
                        attachment.setReadTask(task);
                        // If the channel or selector is closed, the registration is dropped
                        // silently and the task is never run.
                        channel.register(selector,
                                SelectionKey.OP_READ,
                                attachment);
                    } catch (ClosedChannelException | ClosedSelectorException e) {
                        // channel or selector closed, nothing to do
                    }
                }
            }
        });
    }

    /**
     * Register a selectable channel for write with a selector.
     *
     * @param channel a channel to be written.
     * @param callbacks callback handler for the event.
     */
    public void registerForWrite(
            final SelectableChannel channel,
            final WriteSelectorCallbacks callbacks) {
        if (!selectorThread.isRunning()) {
            throw new IllegalArgumentException(
                "Unable to register channel as selector thread is not "
                    + "running.");
        }

        selectorThread.request(new SelectorThread.SelectorTask() {
            @Override
            public void run(final Selector selector) {
                // Same pattern as registerForRead, but for OP_WRITE and the write task.
                SelectionKey key = channel.keyFor(selector);
                if (key != null && key.isValid()) {
                    int prevOps = key.interestOps();
                    key.interestOps(prevOps | SelectionKey.OP_WRITE);
                    ((KeyAttachment) key.attachment()).setWriteTask(callbacks);
                } else {
                    try {
                        KeyAttachment attachment = new KeyAttachment();
                        attachment.setWriteTask(callbacks);
                        channel.register(selector,
                            SelectionKey.OP_WRITE,
                            attachment);
                    } catch (CancelledKeyException e) {
                        // A cancelled key still held by the selector makes register throw. In that
                        // case the callbacks are told ready rather than failed.
                        LOG.trace("register() failed: {}", channel, e);
                        callbacks.notifyReady();
                    } catch (ClosedChannelException |
                        ClosedSelectorException e) {
                        // A closed channel or selector is reported to the callbacks as a failure,
                        // with the cause.
                        callbacks.notifyFail(e);
                    }
                }
            }
        });
    }

    /**
     * Unregister a selectable channel for write with a selector.
     *
     * @param key a {@link SelectionKey}.
     */
    public void unregisterForWrite(final SelectionKey key) {
        // This runs on the calling thread, not through the queue. An invalid key is skipped,
        // because reading its interest ops would throw CancelledKeyException.
        if (key.isValid()) {
            int prevOps = key.interestOps();
            // Clears only OP_WRITE: 5 & ~4 gives 1, so read interest remains.
            key.interestOps(prevOps & ~SelectionKey.OP_WRITE);
        }
    }

    /**
     * Unregister a selectable channel for read with a selector.
     *
     * @param key a {@link SelectionKey}.
     */
    public void unregisterForRead(final SelectionKey key) {
        if (key.isValid()) {
            int prevOps = key.interestOps();
            // Clears only OP_READ: 5 & ~1 gives 4, so write interest remains.
            key.interestOps(prevOps & ~SelectionKey.OP_READ);
        }
    }

}
