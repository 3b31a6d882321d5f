package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.io.InputOutputException;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.logs.I18nUtils;

import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server acceptor which handles server connections.
 *
 */
public final class ServerReadSelector extends ReadSelector {

    /**
     * Scheduler used to manage connections.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServerReadSelector.class);

    /**
     * The connector whose server connections are managed.
     */
    private final Connector theConnector;

    /**
     * The tasks which are currently connecting.
     */
    private final ConcurrentLinkedQueue<NIOTask> theConnectingTasks = new ConcurrentLinkedQueue<>();

    /** Handler which responds to policy requests. */
    private PolicyRequestHandler thePolicyRequestHandler = null;

    /**
     * Handle to task to tidy connections.
     */
    private ScheduledFuture<?> tidyTask;

    /**
     * Constructor.
     *
     * @param index     unique index
     * @param connector associated connector
     * @throws com.dortaria.diffusion.io.InputOutputException
     *          on startup error
     */
    public ServerReadSelector(int index, Connector connector) throws InputOutputException {
        // The index is zero-based but shown one-based: index 0 gives "<connector name> Acceptor
        // 1".
        super(
            connector.getName() + " Acceptor " + (index + 1),
            connector.getInboundThreadPool());
        theConnector = connector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    /* package */ void addTask(NIOTask task) {
        // Every new task starts as connecting; it stops being tracked on unregister, on a switch
        // to a handler that is not connecting, or in tidy().
        theConnectingTasks.add(task);
        super.addTask(task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    /* package */ void unregisterConnection(NIOTask task) {
        theConnectingTasks.remove(task);
        super.unregisterConnection(task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    /* package */ void handlerSwitched(NIOTask task, NIOTaskHandler handler) {
        // A switch between two connecting handlers keeps the task tracked.
        if (!handler.isConnecting()) {
            theConnectingTasks.remove(task);
        }
        super.handlerSwitched(task, handler);
    }

    /**
     * Get the connector whose server connections are managed.
     *
     * @return the connector.
     */
    public final Connector getConnector() {
        return theConnector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoopExit() {
        // Tell the connector this acceptor has failed
        theConnector.acceptorFailed(this);
    }

    /**
     * Accept a socket.
     *
     * @param socket to accept
     */
    public final void accept(SocketChannel socket) {
        // A null socket is ignored.
        if (socket != null) {
            request(new SelectorQueueRequestAccept(theConnector, this, socket));
        }
    }

    /**
     * Does the read selector have a policy handler.
     *
     * @return true, if so.
     */
    public final boolean handlesPolicyRequests() {
        return thePolicyRequestHandler != null;
    }

    /**
     * Does this thread handle HTTP connections.
     * @return true if the connector is configured to handle HTTP connections.
     */
    public final boolean handlesHTTP() {
        return getConnector().handlesHTTP();
    }

    /**
     * Get the policy request handler.
     *
     * @return the handler.
     */
    public final PolicyRequestHandler getPolicyRequestHandler() {
        return thePolicyRequestHandler;
    }

    /**
     * Set the policy request handler.
     *
     * @param handler the handler.
     */
    protected final void setPolicyRequestHandler(PolicyRequestHandler handler) {
        thePolicyRequestHandler = handler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoopStart(final Selector s) {
        // Runs every second, first after one second, on the scheduler thread shared by all
        // instances. Tidying is sent as a request so that the tasks are checked on the selector
        // thread, and no request is sent when nothing is connecting.
        tidyTask = SCHEDULER.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!theConnectingTasks.isEmpty()) {
                    request(new SelectorTask() {
                        @Override
                        public void run(Selector s, SelectorKeyCounter counter) {
                            // Checked again on the selector thread, since a stop may come after
                            // the request was queued.
                            if (!isStopping()) {
                                tidy();
                            }
                        }
                    });
                }
                // Once stopping, the periodic task cancels itself; cancel(false) lets a run in
                // progress finish.
                if (isStopping()) {
                    tidyTask.cancel(false);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Tidy server connections which are no longer connecting or have timed out.
     */
    protected void tidy() {
        if (theConnectingTasks.isEmpty()) {
            return;
        }

        // This queue's iterator is weakly consistent: tasks added during the pass may or may not
        // be visited, and iter.remove() is supported.
        Iterator<NIOTask> iter = theConnectingTasks.iterator();

        while (iter.hasNext()) {
            NIOTask task = iter.next();
            try {
                // A task that has stopped connecting is dropped, and a MessageChannelException is
                // taken as a timeout that drops it as well.
                if (task != null && !task.checkIfConnecting()) {
                    iter.remove();
                }
            } catch (MessageChannelException ex) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("'{}' : Connection Timed Out", task);
                }

                iter.remove();
            }
        }
    }

    /**
     * Set some Socket options
     *
     * @param socketChannel the channel whose socket is conditioned
     * @throws com.dortaria.diffusion.io.InputOutputException
     *          if the socket cannot be conditioned
     */
    public final void conditionSocket(final SocketChannel socketChannel) throws InputOutputException {
        try {
            //  Set options
            final Socket socket = socketChannel.socket();
            // With linger off, close returns at once; the 0 is ignored.
            socket.setSoLinger(false, 0);

            final SocketConditioningConfig socketConfig = theConnector.getConfig().getSocketConditioning();
            socket.setKeepAlive(socketConfig.isKeepAlive());
            socket.setTcpNoDelay(socketConfig.isNoDelay());

            // An accepted channel is already connected, so this returns without waiting.
            socketChannel.finishConnect();

            // Check the send buffer size matches the requested value
            final int sendBufferSize = socketConfig.getOutputBufferSize();
            // The platform may adjust the size asked for; a mismatch is only warned about, and the
            // actual size is kept.
            socket.setSendBufferSize(sendBufferSize);
            final int actualSendBufferSize = socket.getSendBufferSize();
            if (actualSendBufferSize != sendBufferSize) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("IO_NIO_SEND_BUFFER_SIZE_ADJUSTED"), sendBufferSize, actualSendBufferSize);
                }
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("TCPServerAcceptor: socket send buffer allocated: {}", actualSendBufferSize);
            }

            // Flag channel as non-blocking
            socketChannel.configureBlocking(false);
        } catch (Throwable ex) {
            // Any failure, including from finishConnect, is wrapped so the accept request closes
            // the channel.
            throw new InputOutputException(this + " - Unable to condition socket", ex);
        }
    }
}
