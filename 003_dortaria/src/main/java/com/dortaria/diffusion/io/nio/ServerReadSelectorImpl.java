package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selector responsible for processing of sockets with incoming traffic.
 * <p>
 * The selector expects that failed sockets will be simply closed and forgotten about.
 */
@ThreadSafe
final class ServerReadSelectorImpl extends AbstractReadSelector implements ServerReadSelector {

    private static final Logger LOG = LoggerFactory.getLogger(ServerReadSelectorImpl.class);

    /** The fixed interval, in milliseconds, on which tidy tasks are run. */
    private static final long TICK = 1000L;

    /** The connector instance */
    private final NIOConnector connector;

    /** Listener of selector thread exits */
    private final ExitListener exitListener;

    /** Background thread pool used to schedule periodic tasks (tidying, timeouts etc.) */
    private final ScheduledExecutorService backgroundThreadPool;

    /** The closer */
    private final ChannelCloser closer = new DeferredChannelCloserImpl();

    /** Current tasks connecting */
    private final Queue<ServerInboundTask> connectingTasks = new LinkedList<>();
    /**
     * Flag set to indicate whether there are any connecting tasks in the queue of connecting
     * tasks.
     */
    private volatile boolean connectingTasksEmpty;

    /**
     * Periodical tick task handle.
     * <p>
     * Set after the handler is started by the selector thread.
     */
    private volatile ScheduledFuture<?> tidyTask;

    /** The timestamp as of last tick */
    private volatile long time;

    /**
     * Create a new {@link ServerReadSelectorImpl}.
     * @param name the selector name
     * @param connector the connector
     * @param exitListener the exit listener
     * @param inboundThreadPool the inbound thread pool
     * @param backgroundThreadPool the background thread pool
     */
    public ServerReadSelectorImpl(String name,
                                  NIOConnector connector,
                                  ExitListener exitListener,
                                  Executor inboundThreadPool,
                                  ScheduledExecutorService backgroundThreadPool) {
        super(name, inboundThreadPool);
        this.connector = connector;
        this.exitListener = exitListener;
        this.backgroundThreadPool = backgroundThreadPool;
    }

    /**
     * Register a newly accepted socket.
     * @param socketChannel socketChannel
     */
    @Override
    public void onNewConnection(SocketChannel socketChannel) {
        // Conditioning and registration happen inside the task, which is given the selector.
        request(new SelectorQueueRequestAccept(socketChannel));
    }

    /**
     * Selector start event handler.
     * <p>
     * Starts the periodically executed tick task.
     *
     * @param s the selector
     */
    @Override
    public void onSelectorStart(Selector s) {
        // Sets a baseline so connections accepted before the first tick have a valid start time.
        this.time = System.currentTimeMillis();
        // The first tick comes TICK ms after start, then one every TICK ms.
        tidyTask = backgroundThreadPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // time is refreshed on every tick, even with nothing connecting, because
                // lastBytesSeen is stamped from it. Its resolution is therefore TICK.
                time = System.currentTimeMillis();
                if (isRunning()) {
                    // A tidy is queued only while some accepted connection may still be
                    // connecting.
                    if (!connectingTasksEmpty) {
                        request(new SelectorThread.SelectorTask() {
                            @Override
                            public void run(Selector s) {
                                tidy();
                            }
                        });
                    }
                } else {
                    // The task cancels itself once not running. tidyTask is set when scheduling
                    // returns, a full TICK before the first run.
                    tidyTask.cancel(true);
                }
            };
        }, TICK, TICK, TimeUnit.MILLISECONDS);
    }

    /**
     * Selector exit event handler.
     */
    @Override
    public void onSelectorExit() {
        exitListener.onSelectorExit(this);
    }

    /**
     * Perform idle tasks.
     * <ul>
     *   <li>Timeout sockets that are taking too long connecting</li>
     * </ul>
     */
    private void tidy() {
        if (isRunning() && !connectingTasksEmpty) {
            final long timeout = connector.getConnectionTimeout();
            // One extra TICK of margin, because lastBytesSeen can lag by up to a tick. For
            // example, time 10,000 and timeout 5,000 give a deadline of 4,000.
            final long deadline = time - timeout - TICK;
            final Iterator<ServerInboundTask> iter = connectingTasks.iterator();
            while (iter.hasNext()) {
                final ServerInboundTask task = iter.next();
                // false means the connection has timed out, is closed, or has no connect-timeout
                // listener. It is dropped from the list for good.
                if (!task.checkConnectionTimeout(deadline, timeout)) {
                    //No longer is connecting
                    iter.remove();
                }
            }
            // Recomputed so that ticks stop queueing tidies once nothing is connecting.
            connectingTasksEmpty = connectingTasks.isEmpty();
        }
    }

    /**
     * Task for accepting new connections.
     */
    private final class SelectorQueueRequestAccept implements SelectorThread.SelectorTask {

        private final SocketChannel channel;

        SelectorQueueRequestAccept(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run(Selector selector) {
            try {
                // Any failure here closes the channel. A warning is logged unless the connector
                // ignores errors from the remote address.
                connector.conditionSocket(channel);

                final ReadChannelHandler initialTaskHandler = connector.createInitialHandler(channel, closer);

                SelectionKey selectionKey = channel.register(selector, SelectionKey.OP_READ);
                final ServerInboundTask task = new ServerInboundTask(initialTaskHandler, selectionKey);
                // connectingTasks is a plain LinkedList, touched only from selector tasks (here
                // and in tidy).
                connectingTasks.add(task);
                // Set after the add, so a tick that reads false always finds the task.
                connectingTasksEmpty = false;
            } catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    if (!connector.ignoresErrorsFrom(getRemoteAddress())) {
                        LOG.warn(I18nUtils.getText("IO_NIO_FAILED_TO_ACCEPT_CONNECTION"),
                            ServerReadSelectorImpl.this,
                            connector, ex);
                    }
                }
                IOUtils.closeQuietly(channel);
            }
        }

        private String getRemoteAddress() {
            // Null when the socket is not connected.
            InetAddress inetAddress = channel.socket().getInetAddress();
            if (inetAddress != null) {
                return inetAddress.getHostAddress();
            } else {
                return "disconnected";
            }
        }

        @Override
        public String toString() {
            return "Accept : " + channel;
        }
    }

    /**
     * {@link InboundTask} subclass for server-side use.
     */
    @ThreadSafe
    private final class ServerInboundTask extends InboundTask {

        /** The timestamp of the last bytes seen in this task */
        private volatile long lastBytesSeen;

        /**
         * Create a new {@link ServerInboundTask}.
         *
         * @param initialTaskHandler the initial task handler
         * @param selectionKey the selection key
         */
        public ServerInboundTask(ReadChannelHandler initialTaskHandler, SelectionKey selectionKey) {
            super(initialTaskHandler, selectionKey);
            // Stamped with the current tick time, so a new connection gets the full timeout.
            this.lastBytesSeen = time;
        }

        @Override
        protected void bytesSeen() {
            // Uses the tick time rather than reading the clock on every read.
            lastBytesSeen = time;
        }

        /**
         * If the handler for this task has connect timeout enabled and the task has not been seen at or since
         * the given deadline, then the channel is timed out. 
         * @param deadline deadline
         * @param timeout timeout
         * @return whether the deadline has been exceeded
         */
        private boolean checkConnectionTimeout(long deadline, long timeout) {
            final ReadChannelHandler.TimeoutListener tl = getHandler().getConnectTimeoutListener();
            // Tasks without a connect-timeout listener, or already closed, return false.
            if (tl != null && !isClosed()) {
                // Bytes seen at or after the deadline keep the connection in the list.
                if (lastBytesSeen >= deadline) {
                    return true;
                }

                LOG.trace("'{}' connection timeout, not completed within {} ms",
                    ServerInboundTask.this,
                    timeout);

                // The listener is told before the channel is closed.
                tl.onTimeout(timeout);
                this.close();
            }
            return false;
        }
    }

    /**
     * Listener on selector thread exits.
     */
    static interface ExitListener {
        /**
         * Called when a selector thread instance exits.
         *
         * @param selector the selector
         */
        void onSelectorExit(ReadSelector selector);
    }

    /**
     * Closer instance that enqueues close broadcasts.
     */
    @ThreadSafe
    private final class DeferredChannelCloserImpl implements ChannelCloser {

        @Override
        public void close(final Channel channel) {
            // The close is deferred to a selector task rather than done on the caller's thread.
            request(new SelectorThread.SelectorTask() {
                @Override
                public void run(Selector s) {
                    IOUtils.closeQuietly(channel);
                }
            });
        }
    }

}
