/*
 * Moves readable channels from a selector thread onto an inbound executor, where each channel's
 * task reads into its input buffer and drives a chain of handlers over it. onKeySelected clears
 * the key's interest set and hands the attached InboundTask to the pool. The task reads, then
 * loops over handler results: it switches handler, suspends until an Actionable callback resumes
 * it, or queues ResumeRead so that the selector thread restores read interest. Read interest comes
 * back only through that queued task, so the selector does not select the key again while the task
 * holds it. Subclasses create InboundTasks, which attach themselves to their keys.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.Executor;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of a {@link ReadSelector}
 *
 */
/* package */
abstract class AbstractReadSelector implements SelectorThread.EventHandler, ReadSelector {

    private static final Logger LOG =
            LoggerFactory.getLogger(AbstractReadSelector.class);

    /**
     * The default size of the SelectorTask queue for the selector thread
     */
    private static final int DEFAULT_QUEUE_SIZE = 128 * 1024;

    /**
     * The empty interest set, used to stop selection of a key while its task is running.
     */
    private static final int NO_OPS = 0;

    private final Executor inboundThreadPool;

    private final SelectorThread selectorThread;

    private final String name;

    /**
     * @param name name of the selector thread.
     * @param inboundThreadPool executor that runs the inbound tasks.
     */
    public AbstractReadSelector(String name, Executor inboundThreadPool) {
        this.name = name;

        this.inboundThreadPool = inboundThreadPool;
        // Each instance owns its own selector thread, which does not select until start passes
        // this object in as its event handler.
        this.selectorThread = new SelectorThreadImpl(
                name,
                5,
                DEFAULT_QUEUE_SIZE);
    }

    // Lifecyle methods
    @Override
    public final void start() {
        selectorThread.start(this);
    }

    protected final void request(SelectorThread.SelectorTask request) {
        selectorThread.request(request);
    }

    @Override
    public final void onKeySelected(SelectionKey selectedKey) {
        // The cast relies on every registered key carrying the InboundTask that its constructor
        // attached.
        InboundTask task = (InboundTask) selectedKey.attachment();

        if (selectedKey.isReadable()) {
            try {
                // Unregister from notifications.
                selectedKey.interestOps(NO_OPS);
            } catch (CancelledKeyException ignore) {
                LOG.trace("Invalid selection key found for '{}'", task);
                // A cancelled key has no live channel to read, so the task is not dispatched.
                return;
            }

            // Tells run to read from the channel before calling handlers; ResumeTask clears it to
            // reprocess bytes already buffered.
            task.readRequired = true;
            executeTask(task);
        }
    }

    protected final void executeTask(InboundTask task) {
        inboundThreadPool.execute(task);
    }

    @Override
    public final void stop() {
        selectorThread.stop(10000);
    }

    protected final boolean isRunning() {
        return selectorThread.isRunning();
    }

    @Override
    public void onSelectorStart(Selector s) {
    }

    @Override
    public void onSelectorExit() {
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * {@link Runnable} task which, when executed in a thread from the inbound
     * thread pool, reads from the channel and passes the input to the
     * current handler.
     */
    @ThreadSafe
    protected class InboundTask implements Runnable {

        private final SelectionKey selectionKey;
        /**
         * Volatile because ResumeTask.resolve, called from another thread, replaces the handler
         * before the task runs again on a pool thread.
         */
        private volatile ReadChannelHandler handler;
        private volatile boolean readRequired = false;

        protected InboundTask(
            ReadChannelHandler handler,
            SelectionKey selectionKey) {

            this.handler = handler;
            this.selectionKey = selectionKey;
            selectionKey.attach(this);
        }

        @Override
        public final void run() {
            // The read phase uses the handler that was current on entry; the loop below reads the
            // field, which SWITCH_HANDLER may change.
            ReadChannelHandler firstHandler = handler;
            try {
                NIOBufferedChannel channel = firstHandler.getChannel();
                ByteBuffer buffer = channel.getInputBuffer();
                LOG.trace(
                    "'{}' entered, buffer={}, readRequired={}, channel={}",
                    this,
                    buffer,
                    readRequired,
                    channel);

                if (channel.isClosed()) {
                    return;
                }

                if (readRequired) {
                    // Opening the limit to capacity lets the read append after any bytes a PARTIAL
                    // handler left, which also requires position to be below capacity.
                    buffer.limit(buffer.capacity());
                    assert buffer.hasRemaining() : buffer.toString();

                    ReadResult result = channel.read();

                    if (result.isEOF()) {
                        firstHandler.handleEOF();
                        close(new EOFException("EOF"));
                        return;
                    }
                    // A read of zero bytes calls no handler and simply re-arms read interest.
                    if (!result.bytesRead()) {
                        LOG.trace("'{}' read no bytes {}", this, buffer);
                        request(new ResumeRead());
                        return;
                    }
                    bytesSeen();
                    // Switches the buffer from filling to draining: starting at position 0 and
                    // reading 100 bytes gives position 0 and limit 100 for the handlers.
                    buffer.flip();
                    LOG.trace("'{}' after read & flip {}", this, buffer);
                }

                while (!isClosed()) {
                    ReadControlSource.ReadControl control = handler.handleInput();
                    ByteBuffer bb = channel.getInputBuffer();
                    LOG.trace("'{}' returned {}, buffer={}", this, control, bb);

                    switch (control.getAction()) {
                    case SWITCH_HANDLER:
                        ReadChannelHandler nextHandler = control.getNextHandler();
                        LOG.trace("nextHandler={}", nextHandler);

                        /*
                         * NB there is a tacit assumption here, that
                         * whatever previous handler was in place is complete
                         * and that the input buffer has been correctly switched
                         * to having trailing trash consumed.
                         */
                        handler = nextHandler;
                        // The next handler runs at once on the same buffer, with no new read.
                        continue;
                    case SUSPENDED_SWITCH_HANDLER:
                        nextHandler = control.getNextHandler();
                        LOG.trace("nextHandler={}", nextHandler);
                        // The task returns with no read interest set; when the handler's action
                        // resolves, ResumeTask runs this task again with the next handler.
                        control.getResumeActionable()
                            .setDelegate(new ResumeTask(nextHandler));
                        return;
                    case PARTIAL:
                        // A full buffer leaves no room for the next read, so processing could not
                        // move on; the exception is caught below and closes the channel.
                        if (bb.position() == bb.capacity()) {
                            throw new IllegalStateException(
                                toString() + ": " +
                                    "handler left no space in buffer");
                        }
                        // Run the read task again...
                        request(new ResumeRead());
                        return;
                    case COMPLETE:
                        // Any bytes the handler did not consume are logged and dropped when the
                        // buffer is cleared.
                        finishedWithBuffer(bb);
                        // Run the read task again...
                        request(new ResumeRead());
                        return;
                    case SUSPENDED_COMPLETE:
                        // Buffer clearing and re-arming wait until the actionable resolves; a
                        // rejection closes the task.
                        control.getResumeActionable().setDelegate(new ResumeComplete());
                        return;
                    default:
                        // Any other action shuts the task down.
                        close();
                        return;
                    }
                }
            } catch (Exception ex) {
                // Any failure while reading or handling closes the channel with that exception as
                // the cause and reports it to the current handler.
                close(ex);
            }
        }

        protected void bytesSeen() {
        }

        protected final ReadChannelHandler getHandler() {
            return handler;
        }

        protected final boolean isClosed() {
            // If the channel (input or output) is closed, then close this down.
            return handler.getChannel().isClosed();
        }

        private void finishedWithBuffer(ByteBuffer buffer) {

            if (buffer.hasRemaining()) {
                LOG.debug(
                    "'{}' {} left unprocessed bytes in buffer {}",
                            this,
                            handler,
                            buffer);
            }
            buffer.clear();
        }

        protected final void close() {
            close(null);
        }

        private void close(Throwable cause) {
            // Once the channel is closed, later calls return early, so the handler hears
            // taskClosed only from the call that closes the channel.
            if (isClosed()) {
                return;
            }

            ReadChannelHandler h = handler;

            LOG.trace("'{}' '{}' closed'", AbstractReadSelector.this, this, cause);

            NIOBufferedChannel channel = h.getChannel();
            // logAndClose turns the cause, null for a plain close, into the exception passed to
            // taskClosed.
            MessageChannelException mcException = channel.logAndClose(cause);

            h.taskClosed(mcException);
        }

        @Override
        public String toString() {
            return String.format("%s@%x %s",
                getClass().getSimpleName(),
                hashCode(),
                handler); }

        /**
         * {@link SelectorThread.SelectorTask} used to resume reading from the
         * channel by re-registering read interest on the selection key.
         */
        private final class ResumeRead implements SelectorThread.SelectorTask {
            @Override
            public void run(Selector selector) {
                // The key may have been cancelled while the task ran; this check avoids a
                // CancelledKeyException on the selector thread.
                if (selectionKey.isValid()) {
                    selectionKey.interestOps(SelectionKey.OP_READ);
                }
            }
        }

        /**
         * {@link Actionable} callback used to resume reading from a
         * socketChannel based on action complete of previous handler.
         */
        private final class ResumeComplete implements Actionable {

            @Override
            public void resolve() {
                LOG.trace("'{}' ResumeComplete.resolve()", InboundTask.this);
                // Does what the COMPLETE case does, deferred until the suspended action succeeds.
                finishedWithBuffer(handler.getChannel().getInputBuffer());
                request(new ResumeRead());
            }

            @Override
            public void reject() {
                LOG.trace("'{}' ResumeComplete.reject()", InboundTask.this);
                close();
            }
        }

        /**
         * {@link Actionable} callback used to execute this {@link InboundTask}
         * again with the next handler on action complete of previous handler.
         */
        private final class ResumeTask implements Actionable {

            private final ReadChannelHandler nextHandler;

            public ResumeTask(ReadChannelHandler nextHandler) {
                this.nextHandler = nextHandler;
            }

            @Override
            public void resolve() {
                LOG.trace("'{}' ResumeTask.resolve(), next handler = {}",
                    InboundTask.this,
                    nextHandler);
                handler = nextHandler;
                // The next handler first processes the bytes already in the buffer, without a new
                // read, before read interest is restored.
                readRequired = false;
                executeTask(InboundTask.this);
            }

            @Override
            public void reject() {
                LOG.trace("'{}' ResumeTask.reject()", InboundTask.this);
                close();
            }
        }
    }
}
