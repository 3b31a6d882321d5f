/*
 * Runs one selector thread that takes accepted socket channels, registers them for reads and hands
 * each readable connection to the inbound thread pool. Other threads do not touch the selector
 * directly. accept, register, unregister and resumeSelection put AcceptorRequest objects on a
 * SelectorQueue, and the run loop drains that queue before each select. When a key turns readable,
 * its interest set is cleared so it is not reported again while a pool thread works on it. The
 * connection later asks for OP_READ back through resumeSelection. Connections still waiting for
 * their first data sit in a synchronized list that is checked for timeouts about once a second,
 * and subclasses supply createConnection and stopIfPossible.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.nio.NIOConnection;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.PolicyRequestHandler;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.connectors.Connector;
import com.dortaria.diffusion.queues.SelectorQueue;
import com.dortaria.diffusion.queues.SelectorQueueOwner;
import com.dortaria.diffusion.threads.InboundThreadPool;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class Acceptor implements RunnableTask, SelectorQueueOwner {
    /**
     * Longest time, in milliseconds, a connection may stay in the connecting state before
     * handleIdleHandshakes times it out; read once when the class loads.
     */
    private static final long CONNECTION_TIMEOUT =
        SystemProperties.getConnectionTimeout();


    
    /**
     * Taken from the connector; every readable connection is executed on this pool.
     */
    private final InboundThreadPool theThreadPool;
    private LogWriter theLogger;
    private String theName;

  //CHECKSTYLE:OFF - Bracket check
    private volatile boolean thisIsRunning = false;
    /**
     * Set by requestStop and read by subclasses through isStopping.
     */
    private boolean thisIsStopping = false;
    /**
     * Set by wakeUpSelector and cleared at the end of each loop pass, so a select that returns
     * zero keys because of a wakeup is not counted towards recycling the selector.
     */
    private boolean thisWasWokenByQueue = false;
    //CHECKSTYLE:ON - Bracket check

    private ArrayList<NIOConnection> theConnectionsConnecting;
    /**
     * Starts at construction time, so the first timeout scan happens about a second after the loop
     * begins.
     */
    private long theLastTimeIdleHandshakesRan =
        System.currentTimeMillis();



    /**
     * Socket buffer sizes used by conditionSocket; zero or less leaves the socket's own default.
     */
    private int theInputBufferSize = 0;
    private int theOutputBufferSize = 0;
    private ByteBufferPool theInputBufferPool = null;
    private ByteBufferPool theOutputBufferPool = null;

    private Connector theConnector;
    /**
     * Volatile because recycleSelector replaces it on the selector thread while other threads call
     * wakeUpSelector and close on it.
     */
    private volatile Selector theSelector;
    /**
     * Its requests are executed only by the run loop, so registration and interest changes all
     * happen on the thread that selects.
     */
    private SelectorQueue<AcceptorRequest> theRequestQueue;
    private PolicyRequestHandler thePolicyRequestHandler = null;



    /**
     * Only opens the selector and builds the queue and list; no thread runs until start is called.
     * Failure to open the selector is wrapped in DiffusionException.
     */
    public Acceptor(Connector connector, String name)
        throws DiffusionException {
        theName = name;
        theConnector = connector;
        theThreadPool = connector.getInboundThreadPool();
        theLogger = Logs.createLogger(getClass() + " " + name);

        try {
            theSelector = Selector.open();
        } catch (final Throwable ex) {
            throw new DiffusionException(
                "Unable to open a selector for " + this, ex);
        }
        theRequestQueue = new SelectorQueue<AcceptorRequest>(this);
        theConnectionsConnecting = new ArrayList<NIOConnection>();
    }


    /**
     * A second call while the flag is set returns without starting another thread. The flag is set
     * before the thread starts so run's loop condition holds on its first pass.
     */
    public final void start() throws DiffusionException {
        //Check that the acceptor has not already been started
        if (thisIsRunning) {
            return;
        }
        
        thisIsRunning = true;
        ThreadService.newThread(this, theName,
            Thread.NORM_PRIORITY, true).start();
    }

    public final Connector getConnector() {
        return theConnector;
    }

    final Selector getSelector() {
        return theSelector;
    }

    /**
     * The flag is set before the wakeup so that the zero-key select this causes is treated as
     * expected and not as spurious.
     */
    public final void wakeUpSelector() {
        thisWasWokenByQueue = true;
        theSelector.wakeup();
    }

    /**
     * The input pool is handed to every NIOConnectionChannel made by createConnectionChannel.
     */
    public final void setBufferPools(ByteBufferPool inputPool,
                                     ByteBufferPool outputPool) {
        theInputBufferPool = inputPool;
        theOutputBufferPool = outputPool;
    }

    public final void setBufferSizes(int inputSize, int outputSize) {
        theInputBufferSize = inputSize;
        theOutputBufferSize = outputSize;
    }

    public final ByteBufferPool getInputBufferPool() {
        return theInputBufferPool;
    }
    public final ByteBufferPool getOutputBufferPool() {
        return theOutputBufferPool;
    }

	//CHECKSTYLE:OFF - Complexity and nesting
    public final void run() {
        theLogger.info(this + " Starting");
        SelectionKey key = null;
        int keyCount = 0;
        int zeroSelectCount = 0;

        try {
            while (thisIsRunning) {
                // select blocks without a timeout, so this scan only runs when the loop wakes for
                // keys or a request, at most once per second.
                if (System.currentTimeMillis() - theLastTimeIdleHandshakesRan
                    > 1000) {
                    handleIdleHandshakes();
                }

                //Execute Queued requests
                AcceptorRequest request = null;
                // Draining before select lets registrations and resumes queued since the last pass
                // take effect in this select; a failing request is logged and the remaining ones
                // still run.
                while ((request = theRequestQueue.poll()) != null) {
                    try {
                        request.execute();
                    } catch (final Exception ex) {
                        theLogger.severe(this + " - "
                            + "Unable to process queue request, maybe due to "
                            + "Selector recycle",
                            ex);
                    }
                }

                // Closing the selector from close() ends this call; the loop then exits, or the
                // next select throws and the outer catch logs the close.
                keyCount = theSelector.select();

                if (keyCount > 0) {
                    zeroSelectCount = 0;
                    final Iterator<SelectionKey> keys =
                        theSelector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        key = keys.next();
                        if (key.isValid()) {
                            // A key cancelled by another thread between isValid and interestOps
                            // throws CancelledKeyException and is skipped.
                            try {
                                if (key.isReadable()) {
                                    // With no interest ops, the selector stops reporting this key
                                    // while a pool thread reads. The connection restores OP_READ
                                    // through resumeSelection.
                                    key.interestOps(0);
                                    try {
                                        theThreadPool.execute(
                                            (NIOConnection) key.attachment());
                                    } catch (final Throwable ex) {
                                        theLogger.severe(this + " - "
                                            + "Unable to queue inbound "
                                            + "request [" + theThreadPool + "]",
                                            ex);
                                    }
                                }
                            } catch (final CancelledKeyException ex) {
                                //Do nothing
                            }
                        } else {
                            // An invalid key means its channel closed or the key was cancelled, so
                            // the attached connection, if any, is told through handleEOF.
                            final NIOConnection connection =
                                (NIOConnection) key.attachment();
                            theLogger.fine("Invalid key found for "
                                + connection);
                            if (connection != null) {
                            	connection.handleEOF();
                            }
                        }
                        // The key must leave the selected set here, or it stays selected and is
                        // handled again on the next pass.
                        keys.remove();
                    }
                } else if (thisWasWokenByQueue) {
                    zeroSelectCount = 0;
                } else {
                    // The post-increment compares the old value, so the selector is rebuilt on the
                    // 22nd select in a row that returns no keys without a queue wakeup: counts 0
                    // to 20 pass, and 21 > 20 triggers.
                    if (zeroSelectCount++ > 20) {
                        recycleSelector();
                        zeroSelectCount = 0;
                    }
                }
                thisWasWokenByQueue = false;
            }
            theLogger.info(this + " Closed");
        } catch (final Throwable ex) {
            // Any failure ends the thread. Unless close has been called, the connector is told
            // through acceptorFailed.
            if (thisIsRunning) {
                theLogger.severe(this + " - Acceptor Failure - Closing", ex);
                // Lets the connector react to the loss of this acceptor's thread.
                theConnector.acceptorFailed(this);
            } else {
                theLogger.info(this + " Closed");
            }
        }
    }
    //CHECKSTYLE:ON - Complexity and nesting

    private void recycleSelector() throws IOException {
        // Builds a new selector and re-registers each valid key whose attachment is an
        // NIOConnection with a connected socket, keeping its interest ops and attachment. Keys
        // that are skipped, or fail to register, are lost when the old selector closes. Called
        // only from run, on the selector thread.
        Thread.yield();

        int copyCount = 0;
        // Taken before copying and used only in the log message.
        final int count = theSelector.keys().size();
        final Selector selector = Selector.open();
        NIOConnection connection;
        NIOConnectionChannel wrapper;

        for (final SelectionKey key : theSelector.keys()) {
            if (key.isValid() && key.attachment() instanceof NIOConnection) {
                connection = (NIOConnection) key.attachment();
                wrapper = connection.getChannel();
                if (wrapper.getSocketChannel().isConnected()) {
                    try {
                        // The connection gets the new key so later resume and unregister requests
                        // act on the new registration.
                        connection.setSelectionKey(wrapper.register(selector,
                            key.interestOps(), key.attachment()));
                        copyCount++;
                    } catch (final Throwable ex) {
                        //ignore
                    }
                }
            }
        }

        if (theLogger.isFinestLogging()) {
            theLogger.finest(this + " - Recycling selector: Selector count : "
                + count + " retained " + copyCount);
        }

        try {
            theSelector.close();
        } catch (final Throwable ex) {
            //ignore
        }
        theSelector = selector;
        // Makes the next select return at once, so the loop starts a fresh pass on the new
        // selector.
        theSelector.wakeup();
    }

    /**
     * Null channels are ignored; AcceptorAcceptRequest does the real work later on the selector
     * thread.
     */
    public final void accept(SocketChannel channel) {
        if (channel != null) {
            theRequestQueue.offer(new AcceptorAcceptRequest(this, channel));
        }
    }

    /**
     * Pending requests are dropped. Closing the selector ends a blocked select, and with the flag
     * false the run loop exits.
     */
    public void close() {
        theLogger.info(this + " Closing");
        thisIsRunning = false;
        theRequestQueue.clear();

        try {
            theSelector.close();
        } catch (final Throwable ex) {
            Logs.getLogger().warning(this + " Unable to close selector", ex);
        }
    }

    /**
     * The interest change is queued so that it is made by the selector thread between selects.
     */
    public final void resumeSelection(SelectionKey key) {
        if (key != null) {
            theRequestQueue.offer(new AcceptorResumeRequest(this, key));
        }
    }

    /**
     * The connection becomes the key's attachment, so its reads are dispatched to the pool like
     * those of accepted connections; the request also makes the channel non-blocking.
     */
    public final void register(SelectableChannel channel,
                               NIOConnection connection) {
        theRequestQueue.offer(
            new AcceptorRegisterRequest(this, channel, connection));
    }

    /**
     * Null is ignored; the request cancels the connection's key on the selector thread.
     */
    public final void unregister(NIOConnection client) {
        if (client != null) {
            theRequestQueue.offer(new AcceptorUnregisterRequest(this, client));
        }
    }

    /**
     * Works on a copy so that removals and timeout callbacks run outside the list lock and do not
     * change the list during iteration. Entries no longer connecting are dropped. For example,
     * with a timeout of 10000 ms, a connection that started at t=0 is timed out on the first scan
     * after t=10000.
     */
    private void handleIdleHandshakes() {
        theLastTimeIdleHandshakesRan = System.currentTimeMillis();

        ArrayList<NIOConnection> connectionsConnecting = null;
        synchronized (theConnectionsConnecting) {
            connectionsConnecting = new ArrayList<NIOConnection>(
                theConnectionsConnecting);
        }

        for (final NIOConnection connection : connectionsConnecting) {
            if (connection.isConnecting()) {
                if (System.currentTimeMillis()
                    - connection.getStartTimeMillis() > CONNECTION_TIMEOUT) {
                    removeConnectingConnection(connection);
                    // Removed before the callback so a later scan cannot time the same connection
                    // out again.
                    connection.handleConnectionTimeout();
                }
            } else {
            	removeConnectingConnection(connection);
            }
        }
    }

    /**
     * Called by AcceptorAcceptRequest before the channel is registered, so the timeout scan covers
     * the connection from the start.
     */
    public final void addConnectingConnection(NIOConnection connection) {
        synchronized (theConnectionsConnecting) {
            theConnectionsConnecting.add(connection);
        }
    }
    public final void removeConnectingConnection(NIOConnection connection) {
        if (connection != null) {
            synchronized (theConnectionsConnecting) {
                theConnectionsConnecting.remove(connection);
            }
        }
    }

    /**
     * Not final, so subclasses can add work; here it only leaves the connecting list.
     */
    public void connectionComplete(NIOConnection connection) {
    	removeConnectingConnection(connection);
    }

    public final LogWriter getLogger() {
        return theLogger;
    }

    /**
     * For an already connected channel, finishConnect returns true at once. Any failure, including
     * setting buffer sizes, becomes a ConnectionException, and AcceptorAcceptRequest then closes
     * the channel. Switching to non-blocking mode must happen before the channel is registered
     * with the selector.
     */
    public final void conditionSocket(SocketChannel channel)
        throws ConnectionException {
        try {
            channel.finishConnect();
            
            final Socket socket = channel.socket();
       
            //Set Socket Send and Receive buffer sizes, if they were
            //specified
            if (theInputBufferSize > 0) {
                socket.setReceiveBufferSize(theInputBufferSize);
            } 
            if (theOutputBufferSize > 0) {
                socket.setSendBufferSize(theOutputBufferSize);
            }
            
            //Ensure the channel is non-blocking
            channel.configureBlocking(false);
            
            if (theLogger.isFineLogging()) {
                theLogger.fine(this + " - Socket Conditioned"
                                    + " - Buffer Sizes :"
                                    + " Send=" + socket.getSendBufferSize()
                                    + ", Receive=" + socket.getReceiveBufferSize()
                                    );
            }
        } catch (final Throwable ex) {
            throw new ConnectionException(
                this + " - Unable to condition socket", ex);
        }
    }

	/**
	 * The handler is set only by subclasses; null means policy requests are not answered.
	 */
	public final boolean handlesPolicyRequests() {
		return thePolicyRequestHandler != null;
	}

	public final boolean handlesHTTP() {
		return theConnector.handlesHTTP();
	}

	public final PolicyRequestHandler getPolicyRequestHandler() {
		return thePolicyRequestHandler;
	}

	protected final void setPolicyRequestHandler(
		final PolicyRequestHandler handler) {
		thePolicyRequestHandler = handler;
	}


    /**
     * Package-private hook; this default wraps the channel with the input pool, and ClientAcceptor
     * overrides it to add SSL.
     */
    NIOConnectionChannel createConnectionChannel(SocketChannel channel)
    	throws ConnectionException {
    	return new NIOConnectionChannel(channel, getInputBufferPool());
    }

    /**
     * Called by AcceptorTask once the first data has arrived, to build the connection that takes
     * over the key.
     */
    abstract NIOInboundConnection createConnection(
        NIOConnectionChannel channel)
    	throws ConnectionException;

    /**
     * stopIfPossible decides whether the acceptor can close now.
     */
    public final void requestStop() {
        thisIsStopping = true;
        stopIfPossible();
    }

    public final boolean isStopping() {
        return thisIsStopping;
    }

    public abstract void stopIfPossible();

    /**
     * Appears in the prefix of every log message this acceptor writes.
     */
    public final String toString() {
        return "Acceptor  '" + theName + "'";
    }

}
