package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts inbound connections on a configured port and passes them to a pool
 * of acceptors.
 */
public final class Connector implements SelectorNioEventHandler {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Connector.class);

    /**
     * The connector configuration
     */
    private final ConnectorConfig theConfig;

    /**
     * Listener with which this connector is associated.
     */
    private final ConnectorListener theListener;

    /**
     * The selector notification thread
     */
    private final SelectorThread theSelectorThread;

    /**
     * Start time, in milliseconds.
     */
    private long theStartTime;

    /**
     * The total number of connections accepted.
     */
    private AtomicLong theTotalNumberOfConnections = new AtomicLong();

    /**
     * The maximum number of acceptors which you would want for this connector.
     */
    public static final int MAXIMUM_NUMBER_OF_ACCEPTORS = 1000;

    /**
     * The server socket channel associated with this connector, created during
     * start.
     */
    private ServerSocketChannel theServerSocketChannel;

    /**
     * The pool of 1 or more socket read selectors. Newly accepted connections
     * are shared between the pool in a simple round-robin algorithm. Null
     * prior to start.
     */
    private List<ServerReadSelector> theAcceptors = null;

    /**
     * Index of the acceptor most recently chosen.
     */
    private int theAcceptorIndex = 0;

    /**
     * The number of acceptors associated with this connector
     */
    private int theNumberOfAcceptors = 0;

    /**
     * The thread pool assigned for inbound messages on all channels managed by
     * this connector. Will be non-null as long as this connector is running.
     */
    private final ThreadPool theInboundThreadPool;

    /**
     * True if this connector accepts client connections.
     */
    private boolean thisHandlesClients = false;

    /**
     * True if this connector accepts event publisher connections
     */
    private boolean thisHandlesEventPublishers = false;

    /**
     * True if this connector accepts SSL connections
     */
    private boolean thisHandlesSSL = false;

    /**
     * True if this connector accepts only SSL connections
     */
    private boolean thisHandlesSSLOnly = false;

    /**
     * If this connector accepts connections over SSL, the SSL context to use
     * for those connections. Non-null for connectors supporting SSL.
     */
    private SSLContext theSSLContext;

    /**
     * True if this connector appears to be capable of accepting HTTP requests
     */
    private boolean thisHandlesHTTP = false;

    /**
     * Policy request handler used by this connector, null if no policy file
     * is configured.
     */
    private PolicyRequestHandler thePolicyRequestHandler;

    /**
     * True if this connector handles a policy request.
     */
    private boolean thisHandlesPolicyRequests = false;

    /**
     * A ThreadLocal buffer which can be used by each thread which is writing
     * messages to connections the connector is handling
     */
    private volatile ThreadLocalBuffers theOutputBuffers = null;

    /**
     * Constructor
     * 
     * @param config
     * @throws DiffusionException
     */
    public Connector(ConnectorConfig config, ConnectorListener listener)
            throws DiffusionException {
        theConfig = config;
        theListener = listener;

        // Create the Selector notification thread:
        theSelectorThread = new SelectorThread(getName(), 10, 1024, this);

        // Work out what type of connector we are:
        if (config.getType() == ConnectorConfig.Type.ALL) {
            thisHandlesClients = true;
            thisHandlesEventPublishers = true;
        }
        else if (config.getType() == ConnectorConfig.Type.CLIENT) {
            thisHandlesClients = true;
        }
        else if (config.getType() == ConnectorConfig.Type.EVENT) {
            thisHandlesEventPublishers = true;
        }

        // Create a thread pool for this connector:
        final String poolDefinition = config.getThreadPoolDefinition();
        // A pool definition gives this connector its own inbound pool. Without one, the manager's
        // shared inbound pool is used.
        if (poolDefinition != null) {
            theInboundThreadPool = DiffusionVM.INSTANCE.getThreadPoolManager()
                    .createInboundPool(poolDefinition);
        }
        else {
            theInboundThreadPool = DiffusionVM.INSTANCE.getThreadPoolManager()
                    .getInboundPool();
        }

        // Load the keystore if necessary
        final KeyStoreConfig keyStore = config.getKeyStore();
        // The keystore config must be non-null. A null file means no SSL: the context stays null
        // and both SSL flags stay false.
        final String keyStoreFile = keyStore.getFile();
        if (keyStoreFile != null) {
            // Is is a keystore file which can be loaded
            theSSLContext =
                    SSLUtils.loadSSLContext(keyStoreFile,
                            keyStore.getPassword());
            thisHandlesSSL = true;

            // Mandatory only takes effect once a keystore has been loaded. SSL-only therefore
            // always implies handlesSSL.
            if (keyStore.isMandatory()) {
                thisHandlesSSLOnly = true;
            }
        }

        // Enable web server if required:
        final String webServerName = config.getWebServer();
        if (webServerName != null) {
            // The WebServerFactory may need to load this at runtime
            WebServerManager.loadWebServer(webServerName);

            // HTTP is reported only if the named web server is actually available after loading. A
            // name that cannot be loaded leaves HTTP off without failing construction.
            if (WebServerManager.hasWebServer(webServerName)) {
                thisHandlesHTTP = true;
            }
        }

        // If we have a policy file generate the Policy Request Handler
        final String policyPath = config.getPolicyFile();
        if (policyPath != null) {
            // The policy handler is created for this connector's own port.
            final int port = config.getPort();

            thePolicyRequestHandler = PolicyRequestHandler.create(port,
                    policyPath);
            thisHandlesPolicyRequests = true;
        }
    }

    /**
     * @return true if this connector handles client connections
     */
    public boolean handlesClients() {
        return thisHandlesClients;
    }

    /**
     * @return true if this connector handles event publisher connections
     */
    public boolean handlesEventPublishers() {
        return thisHandlesEventPublishers;
    }

    /**
     * @return true if this connector makes use of SSL
     */
    public boolean handlesSSL() {
        return thisHandlesSSL;
    }

    /**
     * @return true if this connector only accept SSL traffic
     */
    public boolean handlesSSLOnly() {
        return thisHandlesSSLOnly;
    }

    /**
     * @return the SSL context used by this connector, or null if it does not
     *         support SSL traffic.
     */
    public SSLContext getSSLContext() {
        return theSSLContext;
    }

    /**
     * @return true if this connector appears to support HTTP
     */
    public boolean handlesHTTP() {
        return thisHandlesHTTP;
    }

    /**
     * Get the Policy Request Handler if in use by this connector.
     * 
     * @return Returns the PolicyRequestHandler.
     */
    public PolicyRequestHandler getPolicyRequestHandler() {
        return thePolicyRequestHandler;
    }

    /**
     * @return true if this connector will attempt to respond to policy file
     *         requests.
     */
    public boolean handlesPolicyRequests() {
        return thisHandlesPolicyRequests;
    }

    /**
     * Returns the thread pool for processing inbound messages for this
     * connector.
     * 
     * @return Returns the ThreadPool.
     */
    public ThreadPool getInboundThreadPool() {
        return theInboundThreadPool;
    }

    /**
     * Gets the number of acceptors
     * 
     * @return the current number of acceptors
     */
    public synchronized int getNumberOfAcceptors() {
        return theNumberOfAcceptors;
    }

    /**
     * Sets the number of acceptors
     * 
     * @param numberOfAcceptors
     * @throws Exception
     */
    public synchronized void setNumberOfAcceptors(final int numberOfAcceptors)
            throws Exception {
        // This check runs before the range checks, so asking for the current count never throws.
        if (numberOfAcceptors == theNumberOfAcceptors) {
            // Nothing to do
            return;
        }

        if (numberOfAcceptors < 1) {
            throw new Exception("Connector " + this
                    + " must have at least one Acceptor");
        }

        if (numberOfAcceptors > MAXIMUM_NUMBER_OF_ACCEPTORS) {
            throw new Exception("Number of Acceptors for connector " + this
                    + " may not exceed " + MAXIMUM_NUMBER_OF_ACCEPTORS);
        }

        // Start & stop Acceptors as required:
        if (numberOfAcceptors > theNumberOfAcceptors) {
            // Start up new Acceptors:
            for (int i = theNumberOfAcceptors; i < numberOfAcceptors; i++) {
                final ServerReadSelector acceptor =
                        new ServerReadSelector(i, this);
                theAcceptors.add(acceptor);
                acceptor.start();
            }
        }
        else {
            // Stop extraneous Acceptors:
            for (int i = theNumberOfAcceptors; i > numberOfAcceptors; i--) {
                final ServerReadSelector acceptor =
                        theAcceptors.remove(i - 1);
                // Ask the acceptor to stop
                acceptor.requestStop();
            }

            // Clamping to the last slot makes the next pre-increment in doAccept wrap to 0.
            // Example: shrinking from 4 to 2 with index 3 gives index 1, and the next accept uses
            // (1+1)%2 = 0.
            if (theAcceptorIndex > (numberOfAcceptors - 1)) {
                // Bring back in line
                theAcceptorIndex = numberOfAcceptors - 1;
            }
        }

        // The count is updated only after the list has changed. doAccept reads the count without
        // the lock, so during a shrink it can briefly see the old count against a shorter list;
        // this is why doAccept catches IndexOutOfBoundsException.
        theNumberOfAcceptors = numberOfAcceptors;
    }

    /**
     * Starts the connector listening for connections
     * 
     * @throws Exception
     */
    protected void doStart() throws Exception {
        // A fresh channel is opened on every start, replacing any earlier one.
        theServerSocketChannel = ServerSocketChannel.open();

        InetSocketAddress address = null;
        final ConnectorConfig config = getConfig();

        final String host = config.getHost();
        final int port = config.getPort();

        if (host != null) {
            address = new InetSocketAddress(host, port);

            if (LOG.isTraceEnabled()) {
                LOG.trace("Connector '{}' '{}:' Starting on '{}' ",
                        address.getAddress().getHostAddress(), this, port);
            }
        }
        else {
            address = new InetSocketAddress(port);

            if (LOG.isTraceEnabled()) {
                LOG.trace("Connector '{}:' Starting on '{}'", this, port);
            }
        }

        ServerSocket serverSocket = theServerSocketChannel.socket();

        final SocketConditioningConfig socketConfig =
                config.getSocketConditioning();

        // This is set on the server socket before bind so that it applies to accepted sockets. The
        // OS may grant a different size, which is why the actual size is read back.
        int receiveBufferSize = socketConfig.getInputBufferSize();
        serverSocket.setReceiveBufferSize(receiveBufferSize);

        // If requested receive buffer size not set warn user
        int actualReceiveBufferSize = serverSocket.getReceiveBufferSize();
        if (actualReceiveBufferSize != receiveBufferSize) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils
                        .getText("IO_NIO_REQUESTED_RECEIVE_BUFFER_NOT_ALLOCATED"),
                        receiveBufferSize, actualReceiveBufferSize);
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace(
                    "Connector: socket receive buffer allocated: '{}'",
                    actualReceiveBufferSize);
        }

        // Address reuse only has an effect if it is set before bind.
        serverSocket.setReuseAddress(socketConfig.isReuseAddress());

        theServerSocketChannel.socket().bind(address, config.getBacklog());
        // The channel must be non-blocking before onLoopStart can register it with a selector.
        theServerSocketChannel.configureBlocking(false);

        // Create the acceptors for this connector, then start them:
        theNumberOfAcceptors = config.getAcceptors();
        theAcceptors = new ArrayList<ServerReadSelector>(theNumberOfAcceptors);

        for (int i = 0; i < theNumberOfAcceptors; i++) {
            theAcceptors.add(new ServerReadSelector(i, this));
        }

        // Because doAccept pre-increments, the first connection goes to acceptor 1 when there are
        // several. Example: with 3 acceptors the sequence is 1, 2, 0, 1.
        theAcceptorIndex = 0;

        for (ReadSelector acceptor : theAcceptors) {
            acceptor.start();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dortaria.diffusion.io.nio.SelectorNioEventHandler#onStart()
     */
    @Override
    public void onStart() {
        // We don't need to do anything on start
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.io.nio.SelectorNioEventHandler#onLoopStart(java.nio.channels.Selector)
     */
    @Override
    public void onLoopStart(final Selector loopSelector) {
        try {
            // Registration happens at each loop start. ClosedChannelException is wrapped because
            // this method declares no checked exceptions.
            theServerSocketChannel.register(loopSelector,
                    SelectionKey.OP_ACCEPT);
        }
        catch (ClosedChannelException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts a channel from the server socket and hands it to an acceptor.
     * 
     * @param selectionKey
     * @throws Exception
     */
    protected void doAccept(SelectionKey selectionKey) throws Exception {
        try {
            // In non-blocking mode accept returns null when no connection is pending, so a ready
            // key may yield nothing.
            final SocketChannel socketChannel = theServerSocketChannel.accept();

            if (socketChannel != null) {
                // Need to choose an acceptor from the pool. Use a simple
                // round-robin selection without locks or synchronization:
                theAcceptorIndex = (++theAcceptorIndex) % theNumberOfAcceptors;

                // Pass the accepted socket channel to the identified acceptor:
                try {
                    theAcceptors.get(theAcceptorIndex).accept(socketChannel);
                }
                catch (IndexOutOfBoundsException ex) {
                    // The list may have shrunk while acceptors were being
                    // removed. Revert to the start of the list.
                    theAcceptorIndex = 0;
                    theAcceptors.get(theAcceptorIndex).accept(socketChannel);
                }

                // Increment the total connections accepted:
                incrementTotalNumberOfConnections();
            }
        }
        catch (CancelledKeyException ignore) {
            // We've cancelled the key so this exception is normal and can be
            // ignored
        }
    }

    /**
     * Called by an acceptor when it fails - it closed itself and we need to
     * clean-up.
     * 
     * @param acceptor
     */
    public final void acceptorFailed(ReadSelector acceptor) {
        // While the connector is running, any acceptor failure is treated as real.
        if (!isRunning()) {
            // Connector is stopped. Acceptors will invariably report failure
            // on purpose at this point. Ignore!
            return;
        }

        synchronized (this) {
            // remove returns false if the acceptor has already gone, for example through a shrink
            // or onStop. A late or repeated report therefore neither closes it again nor
            // decrements the count twice.
            if (theAcceptors.remove(acceptor)) {
                acceptor.close();
                theNumberOfAcceptors--;

                if (theNumberOfAcceptors <= 0) {
                    // We shouldn't have acceptor failures unless closing.
                    // This connector is now broken.
                    if (LOG.isErrorEnabled()) {
                        LOG.error(
                                I18nUtils.getText("IO_NIO_CONNECTOR_HAS_NO_MORE_ACCEPTORS"),
                                this);
                    }

                    // stop() is called while this connector's monitor is held.
                    stop();
                }
                else if (theAcceptorIndex > (theNumberOfAcceptors - 1)) {
                    // Bring back in line:
                    theAcceptorIndex = theNumberOfAcceptors - 1;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.io.nio.SelectorNioEventHandler#onStop()
     */
    @Override
    public void onStop() {
        // Close the socket channel:
        try {
            // The channel is closed first so no further connections are accepted while the
            // acceptors are closing.
            theServerSocketChannel.close();
        }
        catch (Throwable ex) {
            // It doesn't matter if this fails
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to close socket channel", ex);
            }
        }

        // Close the acceptors
        for (ReadSelector acceptor : theAcceptors) {
            acceptor.close();
        }
        // The list is cleared but kept non-null, so a later acceptorFailed finds nothing to
        // remove.
        theAcceptors.clear();
        theNumberOfAcceptors = 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dortaria.diffusion.io.nio.SelectorNioEventHandler#onLoopExit()
     */
    @Override
    public void onLoopExit() {
        // We don't need to do anything on loop exit
    }

    /**
     * Writes the policy file to the given channel.
     * 
     * @param channel
     * @throws NIOException if this connector has no policy file
     */
    public final void writePolicyFile(NIOBufferedChannel channel)
            throws NIOException {

        if (thePolicyRequestHandler != null) {
            thePolicyRequestHandler.writePolicy(channel);
            return;
        }

        throw new NIOException("Connector " + getName()
                + " has no policy file");
    }

    /**
     * Returns the thread local output buffers
     * 
     * @return Returns the thread local output buffers, never null
     */
    public ThreadLocalBuffers getThreadLocalOutputBuffers() {

        // This double-checked creation relies on theOutputBuffers being volatile. The buffers are
        // created at most once per connector, on first use.
        if (theOutputBuffers == null) {
            synchronized (this) {
                if (theOutputBuffers == null) {
                    final ConnectorConfig connectorConfig = getConfig();

                    theOutputBuffers =
                            ThreadLocalBuffers.getInstance("Connector_"
                                    + connectorConfig.getName(),
                                    connectorConfig.getSocketConditioning()
                                            .getOutputBufferSize());
                }
            }
        }

        return theOutputBuffers;
    }

    /**
     * @return the unique name of this connector
     */
    public final String getName() {
        return theConfig.getName();
    }

    /**
     * @return the configuration of this connector
     */
    public final ConnectorConfig getConfig() {
        return theConfig;
    }

    /**
     * @return the total number of connections accepted since start.
     */
    public final long getTotalNumberOfConnections() {
        return theTotalNumberOfConnections.get();
    }

    /**
     * Increments the total number of connections by 1 in a thread-safe way
     */
    private final void incrementTotalNumberOfConnections() {
        theTotalNumberOfConnections.getAndIncrement();
    }

    /**
     * Calls {@link #stop()} notifying the listener of the remove.
     * 
     * @throws NIOException
     */
    public final void remove() throws NIOException {
        try {
            // The listener is notified only if stop completes. Any failure, including one from the
            // listener, is rethrown as NIOException.
            stop();

            if (theListener != null) {
                theListener.connectorRemoved(this);
            }
        }
        catch (Throwable ex) {
            throw new NIOException("Unable to remove Connector '" + this
                    + "' - " + ex.getLocalizedMessage());
        }
    }

    /**
     * Starts the connector and its notification thread. Does nothing if the
     * connector is already running.
     * 
     * @throws Exception
     */
    public final synchronized void start() throws Exception {
        // Running means the selector thread is not stopping.
        if (isRunning()) {
            return;
        }

        try {
            // The start time is recorded before doStart, so uptime includes binding and acceptor
            // start-up.
            theStartTime = System.currentTimeMillis();

            doStart();

            // The thread is started after doStart so that the server channel exists before
            // onLoopStart registers it.
            theSelectorThread.start();
        }
        catch (Throwable ex) {
            if (theServerSocketChannel != null) {
                try {
                    theServerSocketChannel.close();
                }
                catch (Throwable closeEx) {
                    // It doesn't matter if this fails
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Unable to close socket channel", closeEx);
                    }
                }
            }
            throw new Exception("Connector '" + this + "' failed to start : "
                    + ex.getLocalizedMessage(), ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.io.nio.SelectorNioEventHandler#processSelectionKey(Selector,SelectorKeyCounter,SelectionKey)
     */
    @Override
    public void processSelectionKey(final Selector selector,
            final SelectorKeyCounter counter, final SelectionKey selectedKey) {
        // Invalid keys are skipped. Every Throwable from an accept is logged and swallowed so the
        // selector loop keeps running.
        if (selectedKey.isValid()) {
            try {
                if (selectedKey.isAcceptable()) {
                    doAccept(selectedKey);
                }
            }
            catch (Throwable ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils
                            .getText("IO_NIO_UNABLE_TO_ACCEPT_CONNECTION"),
                            this, ex);
                }
            }
        }
    }

    /**
     * Stops the connector from accepting any further connections.
     */
    public final void stop() {
        if (isRunning() == false) {
            // No need to shutdown a connector which is already stopped
            return;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Connector '{}:' closing", this);
        }

        // Shutdown the thread:
        theSelectorThread.stop();

        // Zero total number of connections:
        theTotalNumberOfConnections.set(0);
    }

    /**
     * @return true if this connector is running
     */
    private boolean isRunning() {
        return !theSelectorThread.isStopping();
    }

    /**
     * Provides a formatted time string indicating the elapsed time since
     * startup.
     * 
     * @return the formatted uptime
     */
    public final String getUptime() {
        return Utils.formatElapsedTime(getUptimeMillis());
    }

    /**
     * @return true if connection errors from the given host should be ignored.
     */
    public boolean ignoresErrorsFrom(String address) {
        // This requires an exact match of the address string against the configured list.
        return theConfig.getIgnoreErrorsFrom().contains(address);
    }

    /**
     * @return the milli-seconds since the connector started running
     */
    public long getUptimeMillis() {
        // Uptime reads 0 whenever the connector is not running.
        return isRunning() ? System.currentTimeMillis() - theStartTime : 0;
    }

    @Override
    public final String toString() {
        return getName();
    }
}
