package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.InputOutputException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selector wrapper that 'lives' in its own thread. Channels are registered
 * for write interest together with callbacks, which are notified when the
 * channel becomes writable, when the timeout expires or when the registration
 * fails.
 * <p>
 * Essentially the implementation works as follows:
 * <ol>
 * <li>All tasks are 'scheduled' against the thread.
 * <li>The thread inspects the queue of tasks.
 * <li>Ready keys are processed by {@link #processSelectionKey}.
 * <li>Timeouts are handled by delayed tasks scheduled against the thread.
 * </ol>
 */
public class WriteSelector implements SelectorNioEventHandler, LoadBalanceable {

    /** Logging context */
    private static final Logger LOG = LoggerFactory.getLogger(WriteSelector.class);

    /** Used internally for the implementation of set delay method */
    private final static ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    /** Thread wrapper, hides the underlying Selector */
    private final SelectorThread selectorThread;

    /**
     * Constructs and initializes new selector underlying thread. Note: no
     * threads are started at this point!
     * 
     * @param name
     * @param priority
     * @param queueSize
     */
    public WriteSelector(final String name, final int priority, final int queueSize) {
        // Only builds the thread wrapper. No selection happens until start() is called.
        this.selectorThread = new SelectorThread(name, priority, queueSize, this);
    }

    /**
     * Starts the selector thread.
     */
    public final void start() throws InputOutputException {
        try {
            this.selectorThread.start();
        } catch (final IOException e) {
            throw new InputOutputException("Failed to start selector thread", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void processSelectionKey(final Selector selector, final SelectorKeyCounter counter, final SelectionKey key) {
        final WriteSelectorCallbacks notifyEvent = (WriteSelectorCallbacks) key.attachment();
        // An invalid key that still carries callbacks is cancelled and dropped from the count
        // without notifying them.
        if (!key.isValid() && notifyEvent != null) {
            key.cancel();
            counter.dec();
            return;
        }
        if (!key.isValid() && LOG.isDebugEnabled()) {
            LOG.debug("Invalid key:" + key);
        }
        try {
            // Only write readiness is acted on; any other ready state leaves the key registered.
            if (!key.isWritable()) {
                return;
            }
            // The key is cancelled before notifying, which makes each registration one-shot. The
            // pending expiry task then finds the key invalid and skips notifyTimeout. The counter
            // is decremented alongside so getLoad keeps matching live registrations.
            key.cancel();
            counter.dec();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Notifying key is ready:" + key);
            }
            notifyEvent.notifyReady();
        } catch (final Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error while handling write event on '{}', '{}'.", key, e);
            }
        }
    }

    /**
     * Queues a task to be run by the selector thread.
     * 
     * @param task
     */
    public void request(final SelectorTask task) {
        this.selectorThread.request(task);
    }

    /**
     * Queues a task to be run by the selector thread after the given delay in
     * milliseconds.
     * 
     * @param delay
     * @param onExpiry
     */
    public void delayedRequest(final long delay, final SelectorTask onExpiry) {
        // This scheduler is static and single-threaded, shared by every WriteSelector. It only
        // hands the task back to the owning selector thread, so no selector or key work runs on
        // it.
        SCHEDULER.schedule(new Runnable() {

            @Override
            public void run() {
                request(onExpiry);
            }
        }, delay, TimeUnit.MILLISECONDS);

    }

    /**
     * Schedules a selector task that will configure the channel, and will set
     * OP_WRITE interest to wait.
     * 
     * @param channel
     * @param timeoutDeadline
     * @param callbacks
     */
    public void requestNotifyOnWrite(final SocketChannel channel, final long timeoutDeadline, final WriteSelectorCallbacks callbacks) {
        final SelectorTask requestEvent = new SelectorTask() {

            @Override
            public void run(final Selector selector, final SelectorKeyCounter counter) {
                // The delay is measured when the task runs on the selector thread, so time spent
                // waiting in the queue counts against the deadline.
                final long delay = timeoutDeadline - System.currentTimeMillis();
                if (delay < 0) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Channel timeout:" + channel);
                    }
                    callbacks.notifyTimeout();
                    return;
                }
                try {
                    // register throws ClosedChannelException for a closed channel and
                    // IllegalBlockingModeException for a blocking one. Both are reported through
                    // notifyFail.
                    final SelectionKey key = channel.register(selector, SelectionKey.OP_WRITE, callbacks);
                    counter.inc();

                    final SelectorTask onExpiry = new SelectorTask() {

                        @Override
                        public void run(final Selector selector, final SelectorKeyCounter counter) {
                            // This guard gives at most one outcome per request: if the key was
                            // already cancelled by the ready path, the timeout is not reported.
                            if (key.isValid()) {
                                key.cancel();
                                key.attach(null);
                                counter.dec();
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Channel timeout:" + channel);
                                }
                                callbacks.notifyTimeout();
                            }
                        }
                    };
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Setting up a timeout on:" + channel + " to expire in " + (timeoutDeadline - System.currentTimeMillis()) + "ms");
                    }
                    // A delay of zero or less makes the expiry task run as soon as the scheduler
                    // picks it up.
                    delayedRequest(delay, onExpiry);
                } catch (final Exception e) {
                    callbacks.notifyFail(e);
                    return;
                }
            }
        };
        request(requestEvent);
    }

    /** {@inheritDoc} */
    @Override
    public int getLoad() {
        // Load is the number of keys this selector currently has registered for write.
        return this.selectorThread.getKeyCount();
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
    // no operation
    }

    /** {@inheritDoc} */
    @Override
    public void onLoopStart(final Selector s) {
    // no operation
    }

    /** {@inheritDoc} */
    @Override
    public void onLoopExit() {
    // no operation
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
    // no operation
    }

    /**
     * Stops the selector thread.
     */
    public final void requestStop() {
        this.selectorThread.stop();
    }

    /**
     * Checks if Selector thread is in the process of shutting down.
     * 
     * @return <code>true</code> if Selector thread is stopping.
     */
    public final boolean isStopping() {
        return this.selectorThread.isStopping();
    }

    /**
     * Callbacks notified about the outcome of a write-readiness request.
     */
    public interface WriteSelectorCallbacks {

        /**
         * The thread should call this method when a key has been registered and
         * is write-ready.
         */
        void notifyReady();

        /**
         * To be called by scheduler if the timeout expires prior to the key
         * becoming write-ready.
         */
        void notifyTimeout();

        /**
         * To be called by scheduler if the key fails to be registered with the
         * selector.
         * 
         * @param cause
         */
        void notifyFail(Exception cause);
    }

}
