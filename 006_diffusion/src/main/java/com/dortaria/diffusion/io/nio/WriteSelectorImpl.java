/*
 * Asks to be told once when a socket channel can be written, or when a deadline passes first. Each
 * request becomes a SelectorTask run on the SelectorThread, which registers the channel for
 * OP_WRITE with the callbacks as the key's attachment and schedules an expiry task. When the key
 * turns writable, onKeySelected cancels it and calls notifyReady; the expiry task, queued back
 * onto the selector thread, acts only if the key is still valid. Cancelling in either path
 * invalidates the key, so the other path does nothing.
 */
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
 * The implementation of the selector service.
 *
 */
final class WriteSelectorImpl implements WriteSelector,
        SelectorThread.EventHandler {

    private static final Logger LOG = LoggerFactory
            .getLogger(WriteSelectorImpl.class);

    /**
     * One scheduler thread shared by all instances; it only turns delays into requests on the
     * right selector thread.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors
            .newSingleThreadScheduledExecutor();

    private final SelectorThread selectorThread;
    private final TimeSource time;

    /**
     * Constructor.
     *
     * @param name
     * @param priority
     * @param queueSize
     * @param time         timeSource
     */
    public WriteSelectorImpl(String name, int priority, int queueSize,
            TimeSource time) {

        this.time = time;

        // The thread is not started here; start() must be called before requests are served.
        this.selectorThread = new SelectorThreadImpl(name, priority, queueSize);
    }

    /**
     * Start the selector thread.
     */
    public void start() {
        selectorThread.start(this);
    }

    @Override
    public void onSelectorStart(Selector selector) {
        // Do nothing.
    }

    @Override
    public void onKeySelected(SelectionKey key) {
        try {
            // Cancelling first makes the key invalid, so a pending expiry task sees it and skips
            // notifyTimeout.
            if (key.isWritable()) {
                key.cancel();
                WriteSelectorCallbacks notifyEvent = ((WriteSelectorCallbacks) key
                        .attachment());
                LOG.debug("Notifying key is ready: {}", key);
                notifyEvent.notifyReady();
            }
        } catch (Exception e) {
            // Failures, including an exception from notifyReady, are logged and swallowed so the
            // selector loop goes on.
            LOG.debug("Error while handling write event on '{}'.", key, e);
        }
    }

    @Override
    public void onSelectorExit() {
        // Do nothing
    }

    private void request(SelectorThread.SelectorTask task) {
        selectorThread.request(task);
    }

    private void delayedRequest(long delay, final SelectorThread.SelectorTask onExpiry) {
        SCHEDULER.schedule(new Runnable() {
            @Override
            public void run() {
                request(onExpiry);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void requestNotifyOnWrite(
            final SocketChannel channel,
            final long timeoutDeadline,
            final WriteSelectorCallbacks callbacks) {

        SelectorThread.SelectorTask requestEvent = new SelectorThread.SelectorTask() {

            @Override
            public void run(Selector selector) {

                // Measured when the task runs on the selector thread, not when requested: deadline
                // 1000 at time 1200 gives -200, so notifyTimeout runs and nothing is registered.
                long delay = timeoutDeadline - time.currentTimeMillis();
                if (delay < 0) {
                    LOG.debug("Channel timeout: {}", channel);
                    callbacks.notifyTimeout();
                } else {
                    try {
                        // Registration happens on the selector thread; a closed channel or other
                        // failure goes to notifyFail.
                        final SelectionKey key =
                                channel.register(selector, SelectionKey.OP_WRITE,
                                        callbacks);

                        SelectorThread.SelectorTask onExpiry = new SelectorThread.SelectorTask() {
                            @Override
                            public void run(Selector selector) {
                                if (key.isValid()) {
                                    key.cancel();
                                    // Drops the reference to the callbacks held by the cancelled
                                    // key.
                                    key.attach(null);
                                    LOG.debug("Channel timeout: {}", channel);
                                    callbacks.notifyTimeout();
                                }
                            }
                        };

                        LOG.debug("Setting up a timeout on {} to expire in {} ms", channel, delay);
                        delayedRequest(delay, onExpiry);

                    } catch (Exception e) {
                        callbacks.notifyFail(e);
                    }
                }
            }
        };

        request(requestEvent);
    }

    @Override
    public int getLoad() {
        // Counts registered keys, which by Selector rules still include cancelled keys until the
        // next selection.
        return selectorThread.getKeyCount();
    }
}
