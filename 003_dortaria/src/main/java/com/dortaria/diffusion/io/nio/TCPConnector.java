package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Listen on the port for accept/read/write operations.
 *
 */
public final class TCPConnector extends Connector {

    // constants
    public static final int MAXIMUM_NUMBER_OF_ACCEPTORS = 1000;

    // Server socket when running in server mode
    private ServerSocketChannel theServerSocketChannel;

    // Client Acceptor threads
    private List<TCPServerAcceptor> theAcceptors = null;

    // The Selector index for load balancing across acceptors
    private int theAcceptorIndex = 0;

    // The current number of Acceptors
    private int theNumberOfAcceptors = 0;

    /**
     * Thread pool for inbound requests, either created for this connector
     * or the global inbound pool.
     */
    private final ThreadPool theInboundThreadPool;

    // The type of data this connection handles
    private boolean thisHandlesClients = false;
    /**
     * These flags are set only by the constructor, from the configured type.
     */
    private boolean thisHandlesEventPublishers = false;

    // Whether or not the connection serves encrypted happiness
    private boolean thisHandlesSSL = false;
    /**
     * This flag can only be true when thisHandlesSSL is also true.
     */
    private boolean thisHandlesSSLOnly = false;
    /**
     * This stays null unless a key store file is configured.
     */
    private SSLContext theSSLContext;

    // Whether or not the connection is capable of handling HTTP traffic
    private boolean thisHandlesHTTP = false;

    // Whether or not the connection is capable of handling policy requests
    private PolicyRequestHandler thePolicyRequestHandler;
    /**
     * This is true exactly when thePolicyRequestHandler is non-null.
     */
    private boolean thisHandlesPolicyRequests = false;

    // Thread local output buffers
    private volatile ThreadLocalBuffers theOutputBuffers = null;

    /**
     * Construct a TCP connector using the supplied configuration.
     *
     * @param config The configuration of the connector
     * @throws DiffusionException if the configuration could not be loaded
     */
    public TCPConnector(
            ConnectorConfig config) throws DiffusionException {
        super(config);

        // Determine the content type
        if (config.getType() == ConnectorConfig.Type.ALL) {
            // ALL sets both flags. A type other than ALL, CLIENT or EVENT leaves both flags false.
            thisHandlesClients = true;
            thisHandlesEventPublishers = true;
        } else if (config.getType() == ConnectorConfig.Type.CLIENT) {
            thisHandlesClients = true;
        } else if (config.getType() == ConnectorConfig.Type.EVENT) {
            thisHandlesEventPublishers = true;
        }

        // Obtain a thread pool
        String poolDefinition = config.getThreadPoolDefinition();
        // With no pool definition, the shared global inbound pool is used. Otherwise a pool is
        // created for this connector alone.
        if (poolDefinition != null) {
            theInboundThreadPool = DiffusionVM.INSTANCE.getThreadPoolManager()
                                             .createInboundPool(poolDefinition);
        } else {
            theInboundThreadPool = DiffusionVM.INSTANCE.getThreadPoolManager()
                                              .getInboundPool();
        }

        // SSL?
        KeyStoreConfig keyStore = config.getKeyStore();
        String keyStoreFile = keyStore.getFile();
        // SSL is enabled only when a key store file is given. A mandatory key store makes SSL the
        // only accepted mode. A context load failure propagates out of the constructor.
        if (keyStoreFile != null) {
            theSSLContext = SSLUtils.loadSSLContext(keyStoreFile,
                                                    keyStore.getPassword());
            thisHandlesSSL = true;
            if (keyStore.isMandatory()) {
                thisHandlesSSLOnly = true;
            }
        }

        // HTTP
        String webServerName = config.getWebServer();
        if (webServerName != null) {
            // Does the manager have a web server for this name?
            WebServerManager.loadWebServer(webServerName);
            if (WebServerManager.hasWebServer(webServerName)) {
                thisHandlesHTTP = true;
            }
        }

        // Policy requests
        String policyPath = config.getPolicyFile();
        if (policyPath != null) {
            // Policy bytes are read once, at construction. A failure to read them makes the
            // constructor throw.
            byte[] policy = getPolicyBytes(policyPath);
            boolean isFlash = true;
            // On port 943 the handler is built with isFlash false; every other port uses true.
            if (config.getPort() == 943) {
                isFlash = false;
            }
            thePolicyRequestHandler = new PolicyRequestHandler(policy, isFlash);
            thisHandlesPolicyRequests = true;
        }
    }

    /**
     * Does this connector handle client data?
     *
     * @return True if it does
     */
    public boolean handlesClients() {
        return thisHandlesClients;
    }

    /**
     * Does this connector handle event publishers?
     *
     * @return True if it does
     */
    public boolean handlesEventPublishers() {
        return thisHandlesEventPublishers;
    }

    /**
     * Does this connector handle SSL connections?
     *
     * @return returns true if SSL is handled
     */
    public boolean handlesSSL() {
        return thisHandlesSSL;
    }

    /**
     * Does this connector handle only SSL connections?
     *
     * @return returns true if only SSL is handled
     */
    public boolean handlesSSLOnly() {
        return thisHandlesSSLOnly;
    }

    /**
     * Returns the SSL context associated with this connection.
     * @return an SSL context (may be null if SSL is not handled)
     */
    public SSLContext getSSLContext() {
        return theSSLContext;
    }

    /**
     * Does this connector handle HTTP connections?
     *
     * @return returns true if HTTP is handled
     */
    public boolean handlesHTTP() {
        return thisHandlesHTTP;
    }

    /**
     * Get the handler for policy requests.
     *
     * @return the policy request handler (may be null)
     */
    public PolicyRequestHandler getPolicyRequestHandler() {
        return thePolicyRequestHandler;
    }

    /**
     * Does this connector handle Policy requests?
     *
     * @return returns true if policy requests are handled
     */
    public boolean handlesPolicyRequests() {
        return thisHandlesPolicyRequests;
    }

    /**
     * Get an inbound thread pool associated with this connector.
     *
     * @return the inbound thread pool associated with this connector.
     */
    public ThreadPool getInboundThreadPool() {
        return theInboundThreadPool;
    }

    /**
     * Get the number of acceptor threads.
     *
     * @return Number of acceptor threads.
     */
    public synchronized int getNumberOfAcceptors() {
        return theNumberOfAcceptors;
    }

    /**
     * Set the number of acceptor threads.
     *
     * @param numberOfAcceptors Number of acceptor threads.
     * @throws Exception if acceptors cannot be started or the number of
     * acceptors is outside of the bounds of acceptable values.
     */
    public synchronized void setNumberOfAcceptors(int numberOfAcceptors)
        throws Exception {
        // Only proceed if the value has changed
        if (numberOfAcceptors == theNumberOfAcceptors) {
            // This check comes before the limit checks, so repeating the current count never
            // throws.
            return;
        }
        // Check for lower limit
        if (numberOfAcceptors < 1) {
            throw new Exception("Must have at least one Acceptor");
        }
        // Check for upper limit
        if (numberOfAcceptors > MAXIMUM_NUMBER_OF_ACCEPTORS) {
            throw new Exception(
                "Number of Acceptors may not exceed "
                + MAXIMUM_NUMBER_OF_ACCEPTORS);
        }
        // Add or remove acceptors as necessary
        if (numberOfAcceptors > theNumberOfAcceptors) {
            // Add the new ones
            for (int i = theNumberOfAcceptors; i < numberOfAcceptors; i++) {
                // New acceptors continue the existing indices. For example, growing from 2 to 4
                // creates acceptors 2 and 3, and each starts immediately.
                TCPServerAcceptor acceptor = new TCPServerAcceptor(i, this);
                theAcceptors.add(acceptor);
                acceptor.start();
            }
        } else {
            // Shrinking removes from the end, so going from 4 to 2 removes index 3 and then index
            // 2. Each removed acceptor is only asked to stop; it closes once its tasks have all
            // unregistered.
            for (int i = theNumberOfAcceptors; i > numberOfAcceptors; i--) {
                // Request stop all acceptors from highest index down
                TCPServerAcceptor acceptor = theAcceptors.remove(i - 1);
                acceptor.requestStop();
            }
            // If the current index is higher than the number of acceptors set
            // it immediately to the highest acceptor. This will be
            // automatically adjusted with the next incoming request.
            if (theAcceptorIndex > numberOfAcceptors - 1) {
                // The index is clamped so that the next accept, which increments it and takes it
                // modulo the new count, stays inside the list.
                theAcceptorIndex = numberOfAcceptors - 1;
            }
        }
        // Set the number of acceptors
        theNumberOfAcceptors = numberOfAcceptors;
    }

    /**
     * Perform resource allocation.
     */
    @Override
    protected void doStart() throws Exception {
        /// The selector handling the connector socket (not the acceptor)
        setSelector(Selector.open());

        // Server socket channel
        theServerSocketChannel = ServerSocketChannel.open();

        // Server address
        InetSocketAddress address = null;
        ConnectorConfig config = getConfig();
        String host = config.getHost();
        int port = config.getPort();

        // Construct the address and log
        if (host != null) {
            // A null host binds to the wildcard address on the configured port.
            address = new InetSocketAddress(host, port);
            Logs.fine("Connector " + "'" + this + "' Starting on "
                    + " " + address.getAddress().getHostAddress() + ":" + port);
        } else {
            address = new InetSocketAddress(port);
            Logs.fine("Connector " + "'" + this + "' Starting on " + port);
        }

        ServerSocket serverSocket = theServerSocketChannel.socket();
        // Set socket receive buffer size.
        SocketConditioningConfig socketConfig =
            config.getSocketConditioning();
        // Buffer size and address reuse are set before bind, where they affect the listening
        // socket and the sockets it accepts. The operating system may grant a different size; a
        // mismatch is only logged.
        int receiveBufferSize = socketConfig.getInputBufferSize();
        serverSocket.setReceiveBufferSize(receiveBufferSize);
        // Check if we allocated what was requested
        int actualReceiveBufferSize = serverSocket.getReceiveBufferSize();
        if (actualReceiveBufferSize != receiveBufferSize) {
            String warningMessage =
                "TCPConnector: Requested receive buffer size not allocated,"
                    + " requested: " + receiveBufferSize
                    + " allocated: " + actualReceiveBufferSize;
            Logs.warning(warningMessage);
        } else {
            Logs.finest("TCPConnector: socket receive buffer allocated: "
                    + actualReceiveBufferSize);
        }
        serverSocket.setReuseAddress(socketConfig.isReuseAddress());

        // Bind the socket and listen for connections
        theServerSocketChannel.socket().bind(address, config.getBacklog());

        // Make unblocking
        theServerSocketChannel.configureBlocking(false);

        // Get the number of acceptors
        theNumberOfAcceptors = config.getAcceptors();

        // Create the acceptor thread list
        theAcceptors = new ArrayList<TCPServerAcceptor>(theNumberOfAcceptors);

        // Create acceptor(s)
        for (int i = 0; i < theNumberOfAcceptors; i++) {
            // Acceptors are created after the bind succeeds. They are started only after the
            // server channel is registered for accepts.
            theAcceptors.add(new TCPServerAcceptor(i, this));
        }
        // Start processing at acceptor zero
        theAcceptorIndex = 0;

        // Register the server socket with the selector for accepts
        theServerSocketChannel.register(getSelector(), SelectionKey.OP_ACCEPT);

        // Start the acceptor threads
        for (TCPAcceptor acceptor : theAcceptors) {
            acceptor.start();
        }
    }

    /**
     * DoStart() has completed.
     * Perform accept
     */
    @Override
    protected void doAccept(SelectionKey selectionKey) throws Exception {
        // Accept interest is cleared while this accept runs, so the connector selector does not
        // report it again mid-accept. The finally block restores OP_ACCEPT on every path, ignoring
        // errors from a cancelled key.
        try {
            // Don't accept again until we have finished
            selectionKey.interestOps(0);

            // Accept the socket and allocate a connection account
            SocketChannel socketChannel = theServerSocketChannel.accept();

            // Check that we have been engaged (zero accept)
            if (socketChannel != null) {

                // Remove incoming channel from the Selector add to new acceptor
                // Throw the incoming channel over the acceptor fence
                // Move to the next selector which will be assigned the channel
                theAcceptorIndex = ++theAcceptorIndex % theNumberOfAcceptors;
                // The index is advanced before use. With 3 acceptors starting at 0, connections go
                // to 1, 2, 0, 1 and so on. doAccept is not synchronized, so the list may already
                // be shorter than the count, and the catch then falls back to acceptor 0.
                try {
                    theAcceptors.get(theAcceptorIndex).accept(socketChannel);
                } catch (IndexOutOfBoundsException ex) {
                    // reset the acceptor index to zero since there are not
                    // as many acceptors as our index might be referencing.
                    theAcceptorIndex = 0;
                    theAcceptors.get(theAcceptorIndex).accept(socketChannel);
                }

                // Increment the number of connections
                incrementTotalNumberOfConnections();
            }

        } catch (CancelledKeyException exception) {
            // A cancelled key ends the accept quietly; the finally block still runs.
            return;
        } finally {
            // Tell the key it can receive again
            try {
                selectionKey.interestOps(SelectionKey.OP_ACCEPT);
            } catch (Throwable exception) {
                // Ignore
            }
        }
    }

    /**
     * An Acceptor has failed.
     *
     * @param acceptor
     */
    public final synchronized void acceptorFailed(TCPAcceptor acceptor) {
        // If the acceptor was already removed, nothing happens, so a repeated failure report is
        // counted only once.
        if (theAcceptors.remove(acceptor)) {
            acceptor.close();
            theNumberOfAcceptors--;
            // Losing the last acceptor stops the whole connector, because accepted sockets would
            // have nowhere to go.
            if (theNumberOfAcceptors <= 0) {
                Logs.severe("Connector '" + "'" + this
                        + "' has no more Acceptors - Stopping");
                try {
                    stop();
                } catch (Exception ex) {
                    Logs.warning("Connector '" + this
                        + "' stop failed", ex);
                }
            } else if (theAcceptorIndex > theNumberOfAcceptors - 1) {
                // The index is clamped as in setNumberOfAcceptors.
                theAcceptorIndex = theNumberOfAcceptors - 1;
            }
        }
    }

    /**
     * Release allocated resources (sockets, sessions).
     */
    @Override
    protected void doStop() {

        // Close the selector
        try {
            // The connector selector and server channel are closed first, so no new accepts start
            // while the acceptors close.
            getSelector().close();
        } catch (Throwable ex) {
            Logs.warning("Unable to stop selector ", ex);
        }

        // Close the server channel
        try {
            theServerSocketChannel.close();
        } catch (Throwable ex) {
            Logs.warning("Unable to close socket channel ", ex);
        }

        // Close the acceptor(s)
        for (TCPAcceptor acceptor : theAcceptors) {
            acceptor.close();
        }
        // Clearing the list and the count means a later acceptorFailed finds nothing to remove.
        theAcceptors.clear();

        // Reset acceptor indexes
        theNumberOfAcceptors = 0;
    }

    /**
     * Write the policy file to a registered channel.
     *
     * @param channel The channel on which to write the policy file.
     * @throws NIOException
     */
    public final void writePolicyFile(NIOBufferedChannel channel)
        throws NIOException {
        // Calling this without a configured policy file throws instead of writing nothing.
        if (thePolicyRequestHandler != null) {
            thePolicyRequestHandler.writePolicy(channel);
        } else {
            throw new NIOException("Connector "
                    + getName() + " has no policy file");
        }
    }

    /**
     * Get thread local output buffers from connector.
     *
     * @return the ThreadLocalBuffers
     */
    public ThreadLocalBuffers getThreadLocalOutputBuffers() {
        // Double-checked locking on the volatile field creates the buffers once per connector,
        // named after the connector and sized from its output buffer size.
        if (theOutputBuffers == null) {
            synchronized (this) {
                if (theOutputBuffers == null) {
                    ConnectorConfig connectorConfig = getConfig();
                    theOutputBuffers = ThreadLocalBuffers.getInstance(
                            "Connector_" + connectorConfig.getName(),
                            connectorConfig.getSocketConditioning()
                                           .getOutputBufferSize());
                }
            }
        }
        return theOutputBuffers;
    }

    /**
     * Get the contents of the policy file to be returned to flash clients.
     *
     * @param path Path to policy file.
     * @return byte contents of the file
     */
    private static byte[] getPolicyBytes(String path)
           throws DiffusionException {
        // A null path yields null.
        if (path == null) {
            return null;
        }
        // A class loader resource takes precedence; the file system is used only when no resource
        // is found. Both paths parse and re-serialize the XML, so a malformed policy fails at
        // construction rather than at request time.
        if (DiffusionVM.INSTANCE.getClassLoader() != null) {
            InputStream is = DiffusionVM.INSTANCE.getClassLoader()
                                                .getResourceAsStream(path);
            if (is != null) {
                try {
                    // We got a policy from the servlet config - return it
                    return XMLUtils.serialize(XMLUtils.createDocument(is))
                                   .getBytes();
                } catch (APIException ex) {
                    throw new DiffusionException(
                            "Unable to read policy file [Servlet config]", ex);
                } finally {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        // Ignore
                    }
                }
            }
        }
        File policyFile = new File(path);
        try {
            // Fall back to reading the policy from the file system
            policyFile = new File(path);
            String policy = Utils.readFileAsString(policyFile);
            return XMLUtils.serialize(XMLUtils.createDocument(policy)).
                                                              getBytes();
        } catch (Exception ex) {
            throw new DiffusionException("Unable to read policy file " +
                    policyFile, ex);
        }
    }
}
