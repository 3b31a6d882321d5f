package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A base class for {@link UnifiedSelector} implementations. Requests are run
 * on the selector thread, either directly or via the request queue.
 *
 * @param <Q> the type of task queue to use
 */
@ThreadSafe
public abstract class AbstractUnifiedSelector<Q extends Queue<SelectorTask>> implements UnifiedSelector {
    private static final Logger LOG = I18nLogger.getLogger(AbstractUnifiedSelector.class);

    private enum InternalState {
        INITIAL,
        RUNNING,
        STOPPING,
        STOPPED
    }

    private final Selector selector;
    private final UnifiedSelectorParameters parameters;
    private final AtomicReference<InternalState> state = new AtomicReference<>(InternalState.INITIAL);
    private final ListenerSupport<Runnable> exitListeners = new COWListListenerSupport<>();
    private final Q requestQueue;
    private final Thread thread;
    private final SelectedKeyProcessor keyProcessor;

    /**
     * Constructor.
     *
     * @param name for the selector thread
     * @param queue to use for requests
     * @param parameters to use for this selector
     */
    protected AbstractUnifiedSelector(String name, Q queue, UnifiedSelectorParameters parameters) {
        this.parameters = parameters;
        try {
            this.selector = Selector.open();
        }
        catch (IOException e) {
            throw new IllegalStateException("Unable to open a new selector", e);
        }
        this.keyProcessor =
            SelectedKeyProcessorFactory.createKeyProcessor(this.selector, parameters.isKeySetOptimisationDisabled());
        this.requestQueue = queue;
        this.thread = new FastThreadLocalThread(new SelectorRunnable(), name);
        this.thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        this.thread.setDaemon(true);
    }

    @Override
    public final void start() {
        if (changeState(InternalState.INITIAL, InternalState.RUNNING)) {
            this.thread.start();
        }
    }

    /**
     * {@inheritDoc}
     *
     * If the thread does not stop within the timeout period, the wrapped
     * selector is closed.
     */
    @Override
    public final void stop(long timeoutMillis) {
        LOG.info("IO_NIO_SELECTOR_STOPPING", this);
        if (this.thread == Thread.currentThread()) {
            throw new IllegalStateException("Unsupported from selector thread");
        }
        // Use interrupt to wake up a blocked selector
        this.thread.interrupt();
        if (!tryJoin(this.thread, timeoutMillis)) {
            // we give up, the selectorRunnable will have to sort out closing things down properly
            close(this.selector);
            LOG.error("IO_NIO_SELECTOR_SHUTDOWN_FAILURE", this);
        }
    }

    @SuppressFBWarnings("DCN_NULLPOINTER_EXCEPTION")
    private void close(Selector s) {
        try {
            // close calls INCLUDE calls to wakeup()
            s.close();
        }
        catch (IOException | NullPointerException e) {
            LOG.info("IO_NIO_SELECTOR_CLOSE_SELECTOR_FAILURE", this, e);
        }
    }

    private static boolean tryJoin(Thread t, long timeout) {
        try {
            t.join(timeout);
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        return !t.isAlive();
    }

    @Override
    public final boolean isRunning() {
        return this.state.get().equals(InternalState.RUNNING);
    }

    @Override
    public final void request(SelectorTask task) {
        if (!isRunning()) {
            LOG.debug("{}: ignoring request({}), state is {}", this, task, this.state);
        }
        else {
            if (this.thread == Thread.currentThread()) {
                processTask(this.selector, task);
            }
            else if (!this.requestQueue.offer(task)) {
                try {
                    putRequest(this.requestQueue, task);
                }
                catch (InterruptedException e) {
                    throw new DiffusionInterruptedException(e);
                }
            }
            if (this.parameters.useWakeup()) {
                this.selector.wakeup();
            }
        }
    }

    /**
     * Add a listener that is notified when the selector thread exits.
     *
     * @param listener to run when the selector thread exits
     */
    void addExitListener(Runnable listener) {
        this.exitListeners.add(listener);
    }

    @Override
    public final void registerForAccept(NIOConnector connector, ServerSocketChannel serverSocketChannel) {
        addExitListener(() -> connector.stop());

        request(s -> {
            try {
                serverSocketChannel.register(s, SelectionKey.OP_ACCEPT, connector);
            }
            catch (ClosedChannelException e) {
                LOG.info("IO_NIO_ACCEPT_REGISTRATION_ABORTED", connector);
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * Registers the handler's channel with the selector, without any interest
     * operations, and then schedules the initial read task.
     */
    @Override
    public final void registerForInitialRead(
        ExecutionPool inboundThreadPool,
        int bufferCapacity,
        ReadChannelHandler initialHandler,
        ByteBuffer initialBuffer) {
        InboundTask task = new InboundTask(inboundThreadPool, bufferCapacity, initialHandler, initialBuffer);
        SocketChannel socketChannel = initialHandler.getChannel().getSocketChannel();

        // Registration is performed on the selector thread.
        request(s -> {
            LOG.trace("registering {} with selector {}", initialHandler, this);
            try {
                socketChannel.configureBlocking(false);
                registerForSelection(s, socketChannel, task);
            }
            catch (IOException e) {
                LOG.debug("Unable to process registration ", e);
                task.close(e);
                return;
            }
            task.schedule(); // Must be after registration on selector.
            LOG.trace("dispatched first task for {}", task);
        });
    }

    private static void registerForSelection(Selector s, SocketChannel socketChannel, InboundTask task)
        throws IOException {
        try {
            socketChannel.register(s, 0, task); // this enables registration later
        }
        catch (CancelledKeyException e) {
            // It's possible that the channel was closed in another thread
            // before this request could be processed

            // (re)trigger selector clearing
            s.selectNow();

            try {
                socketChannel.register(s, 0, task);
            }
            catch (CancelledKeyException e2) {
                throw new IOException(e2);
            }
        }
    }

    @Override
    public final void registerForRead(SelectableChannel channel) {
        request(s -> {
            SelectionKey key = channel.keyFor(s);
            if (key != null && key.isValid()) {
                int prevOps = key.interestOps();
                key.interestOps(prevOps | SelectionKey.OP_READ);
            }
        });
    }

    @Override
    public final void registerForWrite(SelectableChannel channel, SelectorOpCallback callbacks) {
        request(s -> {
            SelectionKey key = channel.keyFor(s);
            if (key != null && key.isValid()) {
                int prevOps = key.interestOps();
                key.interestOps(prevOps | SelectionKey.OP_WRITE);
                InboundTask task = (InboundTask) key.attachment();
                task.setWriteCallback(callbacks);
            }
        });
    }

    @Override
    public final void cancel(SelectableChannel channel) {
        request(s -> {
            SelectionKey key = channel.keyFor(s);
            if (key != null) {
                key.cancel();
            }
        });
    }

    /**
     * @return the number of locally registered connections
     */
    public final int keyCount() {
        if (isRunning()) {
            try {
                return this.selector.keys().size();
            }
            // The selector may have been closed after the running check
            catch (ClosedSelectorException e) {
                return 0;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * Add a {@link SelectorTask} to the request queue after an offer to the
     * queue has failed.
     *
     * @param queue the request queue
     * @param task the task to add
     * @throws InterruptedException if interrupted while adding the task
     */
    protected abstract void putRequest(Q queue, SelectorTask task) throws InterruptedException;

    /**
     * Implementation-specific selector processing loop.
     *
     * @param queue the request queue
     * @param selector the wrapped selector
     * @param keyProcessor the processor for selected keys
     * @param parameters the selector parameters
     *
     * @throws IOException if the processing loop fails
     */
    protected abstract void runProcessing(
        Q queue,
        Selector selector,
        SelectedKeyProcessor keyProcessor,
        UnifiedSelectorParameters parameters) throws IOException;

    /**
     * Execute any pending tasks.
     *
     * @param s the selector
     * @return <code>true</code> if any tasks were processed.
     */
    protected final boolean processTasks(Selector s) {
        SelectorTask element = this.requestQueue.poll();
        if (element == null) {
            return false;
        }
        do {
            processTask(s, element);
            element = this.requestQueue.poll();
        }
        while (element != null);
        return true;
    }

    /**
     * Process a {@link SelectorTask}, logging runtime failures.
     * {@link ClosedSelectorException} and {@link DiffusionInterruptedException}
     * are rethrown.
     *
     * @param s the selector
     * @param task the task to run
     */
    protected final void processTask(Selector s, SelectorTask task) {
        try {
            task.run(s);
        }
        catch (ClosedSelectorException | DiffusionInterruptedException e) {
            throw e;
        }
        catch (RuntimeException e) {
            // all ClosedSelectorException exceptions will bubble out and cause us to exit the main loop, and we will
            // close down properly.
            LOG.error("IO_NIO_SELECTOR_TASK_FAILURE", this, e);
        }
    }

    private boolean changeState(InternalState expection, InternalState update) {
        if (!this.state.compareAndSet(expection, update)) {
            LOG.debug("{}: Failed to transition from {} to {}; currently {}", this, expection, update, this.state);
            return false;
        }
        LOG.debug("{}: {} -> {}", this, expection, update);
        return true;
    }

    @Override
    public String toString() {
        return this.thread.getName();
    }

    private final class SelectorRunnable implements Runnable {
        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            LOG.debug("Starting selector with parameters {}", AbstractUnifiedSelector.this.parameters);

            try {
                runProcessing(
                    AbstractUnifiedSelector.this.requestQueue,
                    AbstractUnifiedSelector.this.selector,
                    AbstractUnifiedSelector.this.keyProcessor,
                    AbstractUnifiedSelector.this.parameters);
            }
            catch (ClosedSelectorException e) {
                LOG.trace("Selector closed");
            }
            catch (DiffusionInterruptedException e) {
                LOG.debug("Stopping due to interrrupt", e);
            }
            catch (IOException e) {
                LOG.error("IO_NIO_SELECTOR_THREAD_FAILURE", AbstractUnifiedSelector.this, e);
            }
            finally {
                changeState(InternalState.RUNNING, InternalState.STOPPING);
                try {
                    for (SelectionKey key : AbstractUnifiedSelector.this.selector.keys()) {
                        Object attachment = key.attachment();
                        if (attachment instanceof InboundTask) {
                            InboundTask task = (InboundTask) attachment;
                            task.close();
                            task.releaseChannelRemainingBuffer();
                        }
                    }
                }
                catch (ClosedSelectorException e) {
                    LOG.debug("Failed to close tasks", e);
                }
                try {
                    AbstractUnifiedSelector.this.selector.close();
                }
                catch (IOException e) {
                    LOG.debug("Failed to close selector", e);
                }
                changeState(InternalState.STOPPING, InternalState.STOPPED);
                AbstractUnifiedSelector.this.exitListeners.apply(Runnable::run);
            }
        }
    }
}
