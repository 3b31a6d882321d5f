package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.time.TimeSource;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selector for writing to outbound sockets with data to write.
 * <p>
 * The selector expects that failed sockets will be simply closed and forgotten about.
 */
final class WriteSelectorImpl implements WriteSelector, SelectorThread.EventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(WriteSelectorImpl.class);

    /** Used to delay requests to the selector thread */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    /** The selector thread */
    private final SelectorThread selectorThread;
    private final TimeSource time;

    /**
     * @param name Thread name
     * @param priority Thread priority
     * @param queueSize Size of the request queue
     * @param time The local time source.
     */
    public WriteSelectorImpl(String name, int priority, int queueSize, TimeSource time) {
        this.time = time;
        // This instance receives the thread's key, start and exit events.
        this.selectorThread = new SelectorThreadImpl(name, priority, queueSize, this);
    }

    /**
     * Start the thread.
     */
    public void start() {
        selectorThread.start();
    }

    /**
     * Notify the registered listener for a key that a key is ready.
     *
     * @param key selection key
     */
    @Override
    public void onKeySelected(SelectionKey key) {
        try {
            if (key.isWritable()) {
                // Write interest is one-shot: the key is cancelled before notifying, and another
                // notification needs a new requestNotifyOnWrite.
                key.cancel();

                final WriteSelectorCallbacks notifyEvent = (WriteSelectorCallbacks)key.attachment();
                LOG.debug("Notifying key is ready: {}", key);
                notifyEvent.notifyReady();
            }
        } catch (Exception e) {
            LOG.debug("Error while handling write event on '{}'.", key, e);
        }
    }

    /**
     * Queue a request to the selector (using the same request thread).
     *
     * @param task request
     */
    private void request(SelectorThread.SelectorTask task) {
        selectorThread.request(task);
    }

    /**
     * Queue a request to the selector (using the same request thread) after a delay.
     *
     * @param delay delay
     * @param onExpiry action to run on expiry of delay.
     */
    private void delayedRequest(long delay, final SelectorThread.SelectorTask onExpiry) {
        // The scheduler only hands onExpiry back to the selector thread; the expiry itself runs
        // there.
        SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                request(onExpiry);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Register the interest and the callback for when there is space
     * in the channel to write some data.
     *
     * @param channel socket channel
     * @param timeoutDeadline timeout deadline
     * @param callbacks callbacks to notify when there is space to write
     */
    @Override
    public void requestNotifyOnWrite(final SocketChannel channel,
                                     final long timeoutDeadline,
                                     final WriteSelectorCallbacks callbacks) {
        final SelectorThread.SelectorTask requestEvent = new SelectorThread.SelectorTask() {
            @Override
            public void run(Selector selector) {
                // Computed when the task runs, so time spent queued counts against the deadline.
                // For example, deadline 5,000 and now 4,200 give 800 ms.
                final long delay = timeoutDeadline - time.currentTimeMillis();

                // A delay of exactly 0 still registers; only a deadline already passed times out
                // at once.
                if (delay < 0) {
                    LOG.debug("Channel timeout: {}", channel);
                    // Fire now without setting up timeout
                    callbacks.notifyTimeout();
                    return;
                }

                try {
                    // Register with select manager
                    final SelectionKey key = channel.register(selector, SelectionKey.OP_WRITE, callbacks);

                    final SelectorThread.SelectorTask onExpiry = new SelectorThread.SelectorTask() {
                        @Override
                        public void run(Selector s) {
                            // This and onKeySelected both run on the selector thread, and each
                            // cancels the key first. So at most one of notifyReady and
                            // notifyTimeout follows a registration.
                            if (key.isValid()) {
                                key.cancel();
                                key.attach(null);
                                LOG.debug("Channel timeout: {}", channel);
                                callbacks.notifyTimeout();
                            }
                        }
                    };

                    LOG.debug("Setting up a timeout on {} to expire in {} ms", channel, delay);

                    delayedRequest(delay, onExpiry);
                } catch (Exception e) {
                    // A failed registration is reported through notifyFail, and no timeout is set
                    // up.
                    callbacks.notifyFail(e);
                }
            }
        };
        // If the selector thread is not running, the request is dropped and no callback fires.
        request(requestEvent);
    }

    /**
     * @return The number of keys being managed by this selector.
     */
    @Override
    public int getLoad() {
        // 0 while the selector thread is not running.
        return selectorThread.getKeyCount();
    }

    /**
     * Selector start event handler.
     *
     * @param s the selector
     */
    @Override
    public void onSelectorStart(Selector s) {
        // Empty
    }

    /**
     * Selector exit event handler.
     */
    @Override
    public void onSelectorExit() {
        // Empty
    }

}
