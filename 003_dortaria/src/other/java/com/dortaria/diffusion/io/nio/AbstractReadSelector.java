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
 * An abstract impl of {@link ReadSelector}
 *
 * Maintains a {@link #DEFAULT_QUEUE_SIZE} queue for tasks. Uses a thread pool
 * for dispatching incoming messages.
 *
 */
abstract class AbstractReadSelector implements
        SelectorThread.EventHandler,
        ReadSelector
{
    private static final Logger LOG = LoggerFactory.getLogger(AbstractReadSelector.class);

    /**
     * This is the capacity of the selector thread's task queue, which holds requests such as
     * ResumeRead.
     */
    private static final int DEFAULT_QUEUE_SIZE = 131072;

    private static final int NO_OPS = 0;

    private final Executor inboundThreadPool;
    private final SelectorThread selectorThread;
    private final String name;

    /**
     * Constructor
     *
     * @param name
     * @param inboundThreadPool
     */
    public AbstractReadSelector(
        final String name,
        final Executor inboundThreadPool)
    {
        this.name = name;
        this.inboundThreadPool = inboundThreadPool;
        selectorThread = new SelectorThreadImpl(name, 5, DEFAULT_QUEUE_SIZE, this);
    }

    @Override
    public final void start()
    {
        selectorThread.start();
    }

    /**
     * Post an event for the selector thread to process
     *
     * @param selectorTask
     */
    protected final void request(
        final SelectorThread.SelectorTask selectorTask)
    {
        selectorThread.request(selectorTask);
    }

    @Override
    public final void onKeySelected(
        final SelectionKey selectedKey)
    {
        // The InboundTask constructor attaches itself to the key, so every key registered here
        // carries its task.
        final InboundTask task = (InboundTask) selectedKey.attachment();

        if (selectedKey.isReadable())
        {
            // no need to listen for input until we're done with the current batch
            try
            {
                // Clearing interest stops the selector from reporting this key again while the
                // task runs on the pool. This keeps one pool thread on the channel at a time.
                // ResumeRead restores OP_READ.
                selectedKey.interestOps(NO_OPS);
            }
            catch (CancelledKeyException ignore)
            { // Selection Key associated with handler has been cancelled
                LOG.trace("Invalid selection key found for '{}'", task); //$NON-NLS-1$
                // A cancelled key means the channel is gone, so the task is not run.
                return;
            }

            // This flag must be set before dispatch so that the pool thread reads from the channel
            // before handling input.
            task.readRequired = true;

            executeTask(task);
        }
    }

    /**
     * Pass a task to the inbound thread pool
     *
     * @param task
     */
    protected final void executeTask(
        final InboundTask task)
    {
        inboundThreadPool.execute(task);
    }

    @Override
    public final void stop()
    {
        selectorThread.stop();
    }

    /**
     * Is the selector thread running?
     *
     * @return true if running. 
     */
    protected final boolean isRunning()
    {
        return selectorThread.isRunning();
    }

    @Override
    public void onSelectorStart(
        final Selector selector)
    {
    }

    @Override
    public void onSelectorExit()
    {
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * This class performs the read and parse operations. Once parsed,
     * an action is performed depending on the control returned by the handler.
     */
    @ThreadSafe
    protected class InboundTask implements Runnable
    {
        private final SelectionKey selectionKey;
        private volatile ReadChannelHandler handler;
        private volatile boolean readRequired = false;

        /**
         * The constructor must be provided with the original {@link ReadChannelHandler}
         * and the {@link SelectionKey} on which data might be read.
         * @param handler
         * @param selectionKey
         */
        protected InboundTask(ReadChannelHandler handler, SelectionKey selectionKey)
        {
            this.handler = handler;
            this.selectionKey = selectionKey;

            // The attachment is how onKeySelected finds this task when the key becomes readable.
            this.selectionKey.attach(this);
        }

        @Override
        public final void run()
        {
            // The handler is captured at the start of the run. The read and EOF handling use it
            // even if SWITCH_HANDLER later replaces the field.
            final ReadChannelHandler firstHandler = handler;

            try
            {
                final NIOBufferedChannel channel = firstHandler.getChannel();
                final ByteBuffer buffer = channel.getInputBuffer();

                LOG.trace("'{}' entered, buffer={}, readRequired={}, channel={}",
                        this, buffer, readRequired, channel);

                // For a closed channel the task simply returns, and read interest stays cleared.
                if (channel.isClosed()) {
                    return;
                }

                if (readRequired)
                {
                    // Kept bytes lie before position, and the read appends after them up to
                    // capacity. A full buffer would leave no room, which the PARTIAL check below
                    // prevents.
                    buffer.limit(buffer.capacity());
                    assert(buffer.hasRemaining()) : buffer.toString();

                    final ReadResult result = channel.read();

                    // The handler is told of EOF before the channel is closed.
                    if (result.isEOF())
                    {
                        firstHandler.handleEOF();
                        close(new EOFException("EOF"));
                        return;
                    }

                    // Read interest is re-enabled when a read returns nothing, rather than
                    // handling an empty buffer.
                    if (!result.bytesRead())
                    {
                        LOG.trace("'{}' read no bytes {}", this, buffer); //$NON-NLS-1$

                        // register new read op using the request interface
                        request(new ResumeRead());
                        return;
                    }

                    bytesSeen();

                    // The flip switches to read mode for the handler, giving position 0 and a
                    // limit at the end of the available bytes.
                    buffer.flip();

                    LOG.trace("'{}' after read & flip {}", this, buffer); //$NON-NLS-1$
                }

                // Only SWITCH_HANDLER loops back. Every other action returns or closes.
                while (!isClosed())
                {
                    final ReadControlSource.ReadControl control = handler.handleInput();

                    final ByteBuffer bb = channel.getInputBuffer();
                    LOG.trace("'{}' returned {}, buffer={}", this, control, bb); //$NON-NLS-1$

                    switch (control.getAction())
                    {
                    // Any bytes the handler did not consume are logged and then discarded.
                    case COMPLETE:
                        // immediate callback (can read more data):
                        // there may be data left in the buffer to read
                        finishedWithBuffer(bb);

                        // register new read op using the request interface
                        request(new ResumeRead());
                        return;
                    case PARTIAL:
                        // The next read appends at position, so a completely full buffer could
                        // never take more data. The exception reaches the catch below and closes
                        // the channel.
                        if (bb.position() == bb.capacity())
                        {
                            throw new IllegalStateException(
                                toString() + ": handler left no space in buffer");
                        }

                        // register new read op using the request interface
                        request(new ResumeRead());
                        return;
                    case SWITCH_HANDLER:
                        // immediate callback (can read more data):
                        final ReadChannelHandler nextHandler = control.getNextHandler();

                        LOG.trace("nextHandler={}", nextHandler); //$NON-NLS-1$
                        handler = nextHandler;
                        // The new handler is given the same buffer without a fresh read.
                        continue;
                    // Read interest is not restored here. Reading continues only when the resume
                    // actionable resolves.
                    case SUSPENDED_COMPLETE:
                        // suspension in progress (no control):
                        // resume through the control's resume actionable
                        control.getResumeActionable().setDelegate(new ResumeComplete());
                        return;
                    case SUSPENDED_SWITCH_HANDLER:
                        // suspension in progress (no control):
                        // resume through the control's resume actionable
                        final ReadChannelHandler nextHandlerObj = control.getNextHandler();

                        LOG.trace("nextHandler={}", nextHandlerObj); //$NON-NLS-1$

                        // The handler switch is deferred until resolve; reject closes the channel
                        // instead.
                        control.getResumeActionable().setDelegate(new ResumeTask(nextHandlerObj));
                        return;
                    default:
                        // handler has closed the handle, encountered a problem etc.
                        close();
                        return;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure, including the full-buffer check, closes the channel and passes on
                // the cause.
                close(ex);
            }
        }

        /**
         * Called after a read that returned bytes, before they are handled.
         */
        protected void bytesSeen()
        {
            // no-op
        }

        /**
         * Get the current handler for this channel
         *
         * @return
         */
        protected final ReadChannelHandler getHandler()
        {
            return handler;
        }

        /**
         * Is the current channel closed?
         *
         * @return true if handled closed
         */
        protected final boolean isClosed()
        {
            // This uses the current handler, which may differ from the handler at the start of
            // run.
            return this.handler.getChannel().isClosed();
        }

        /**
         * Logs any unprocessed bytes left in the buffer, then clears it.
         *
         * @param buffer
         */
        private void finishedWithBuffer(
            final ByteBuffer buffer)
        {
            if (buffer.hasRemaining())
            {
                LOG.debug("'{}' {} left unprocessed bytes in buffer {}", //$NON-NLS-1$
                        this, handler, buffer);
            }

            // Clearing sets position to 0 and limit to capacity, ready for the next read.
            buffer.clear();
        }

        /**
         * Close the current channel
         */
        protected final void close()
        {
            close(null);
        }

        /**
         * Close the current channel
         *
         * @param cause
         */
        private void close(
            final Throwable cause)
        {
            // Closing twice is a no-op, so the handler's taskClosed runs only once.
            if (isClosed()) {
                return;
            }

            final ReadChannelHandler h = this.handler;

            LOG.trace("'{}' '{}' closed'", AbstractReadSelector.this, this, cause);

            final NIOBufferedChannel channel = h.getChannel();
            // The exception produced by closing the channel is handed to the handler that was
            // current at close time.
            final MessageChannelException mcException = channel.logAndClose(cause);
            h.taskClosed(mcException);
        }

        @Override
        public String toString()
        {
            return String.format("%s@%x %s",
                    this.getClass().getSimpleName(),
                    this.hashCode(),
                    this.handler);
        }

        /**
         * Selector task that re-registers read interest on the selection key, if it is still valid.
         *
         */
        private final class ResumeRead implements SelectorThread.SelectorTask
        {
            @Override
            public void run(Selector selector)
            {
                // The key may have been cancelled while the task ran. Setting interest on an
                // invalid key would throw CancelledKeyException on the selector thread.
                if (InboundTask.this.selectionKey.isValid())
                {
                    InboundTask.this.selectionKey.interestOps(SelectionKey.OP_READ);
                }
            }
        }

        /**
         * Resumes after a suspended completion. On resolve, the input buffer is finished with and a
         * new read is requested through the selector thread; on reject, the channel is closed.
         *
         */
        private final class ResumeComplete implements Actionable
        {

            @Override
            public void resolve()
            {
                LOG.trace("'{}' ResumeComplete.resolve()", InboundTask.this); //$NON-NLS-1$

                finishedWithBuffer(InboundTask.this.handler.getChannel().getInputBuffer());

                // re-register read interest through the selector thread
                request(new ResumeRead());
            }

            @Override
            public void reject()
            {
                LOG.trace("'{}' ResumeComplete.reject()", InboundTask.this); //$NON-NLS-1$

                close();
            }
        }

        /**
         * Resumes after a suspended handler switch. On resolve, the next handler is installed and the
         * task is run again on the inbound thread pool without a new read; on reject, the channel is
         * closed.
         *
         */
        private final class ResumeTask implements Actionable
        {
            private final ReadChannelHandler nextHandler;

            /**
             * Constructor
             *
             * @param nextHandler
             */
            public ResumeTask(ReadChannelHandler nextHandler)
            {
                this.nextHandler = nextHandler;
            }

            @Override
            public void resolve()
            {
                LOG.trace("'{}' ResumeTask.resolve(), next handler = {}", //$NON-NLS-1$
                        InboundTask.this, nextHandler);

                InboundTask.this.handler = this.nextHandler;
                // The task resumes on data already in the buffer without reading the channel.
                InboundTask.this.readRequired = false;

                executeTask(InboundTask.this);
            }

            @Override
            public void reject()
            {
                LOG.trace("'{}' ResumeTask.reject()", InboundTask.this); //$NON-NLS-1$

                close();
            }
        }

    }
}
