/*
 * Accepts inbound TCP connections on a configured address and hands each accepted channel to a
 * per-connection read pipeline. The constructor fixes the connector's identity. It turns an
 * optional keystore into an SSL context, decides whether plain connections are also accepted,
 * loads an optional web server, and builds the ping scheduler and connection registrar. start()
 * opens, conditions and binds a non-blocking server socket and registers it for accept on one
 * selector. It also schedules pings and registers the management bean once. Channels given to
 * channelSetup are validated, conditioned and registered on the inbound pool by ChannelSetupTask.
 * theStartTime doubles as the running flag: -1 when stopped, a timestamp while running.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.clients.manager.ClusterPeerSessionManager;
import com.dortaria.diffusion.clients.manager.ReverseConnectionSessionManager;
import com.dortaria.diffusion.comms.SSLConnectionHandler;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.nio.InboundTask;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.webserver.WebServer;
import com.dortaria.diffusion.webserver.WebServerManager;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Every constructor-set field is final; the remaining mutable state is either volatile, atomic or
 * guarded by the instance lock taken by start, stop and getListenPort.
 */
@ThreadSafe
final class ConnectorImpl implements Connector {
    private static final String JMX_TYPE = "Connector";
    private static final Logger LOG = I18nLogger.getLogger(ConnectorImpl.class);

    private final ConnectorConfig connectorConfig;
    private final ManagementService managementService;
    private final ConnectionValidator connectionValidator;

    /**
     * Holds -1 when not running and the start timestamp otherwise; volatile because
     * getUptimeMillis and getNumberOfAcceptors read it without the lock.
     */
    private volatile long theStartTime = -1;

    private final SSLContext theSSLContext;
    /**
     * False only when a keystore is configured and marked mandatory, making the connector
     * TLS-only.
     */
    private final boolean thisHandlesNonSSL;
    private final WebServer webServer;
    private final TimeoutsConfig timeoutConfig;
    private final SelectorOperations acceptSelector;
    /**
     * Null before the first start and after a failed bind; stop closes it but leaves the
     * reference, so start tests isOpen as well as null.
     */
    @GuardedBy("this")
    private ServerSocketChannel serverSocketChannel;
    private final ExecutionPool inboundThreadPool;
    private final NetworkContextPool networkContexts;
    /**
     * Set the first time an accepted socket gets a smaller receive buffer than requested, which
     * suppresses that log for later connections; nothing resets it.
     */
    private volatile boolean inputBufferOversizedWarning;
    private final PingScheduler pingScheduler;
    private final ClientManager clientManager;
    private final ConnectionRegistrar connectionRegistrar;

    /**
     * Reset to zero on every start and incremented only for channels that pass validation and
     * conditioning.
     */
    private final AtomicLong acceptedConnections = new AtomicLong();
    /**
     * Keeps the management bean from being registered again when the connector is stopped and
     * restarted.
     */
    @GuardedBy("this")
    private boolean mbeanRegistered = false;
    private final BooleanSupplier isAwaitingClusterConfiguration;

    /**
     * Constructor.
     *
     * @param connectorConfig the configuration for the connector
     * @param timeoutConfig the timeouts configuration
     * @param managementService a management service
     * @param clientManager the ClientManager
     * @param clusterPeerSessionManager the cluster peer session manager
     * @param reverseConnectionSessionManager the reverse connection session manager
     * @param connectionValidator a validator for incoming connections
     * @param webServerManager the manager for the web server in use in this server
     * @param bootstrapConfig configuration for the bootstrap process
     * @param backgroundThreadPool a ScheduledExecutorService to use for scheduled activities for this connector
     * @param timeoutSupervisor the supervisor of activities that may time out
     * @param inboundThreadPool a {@link ExecutionPool} which is used to executes tasks which might block
     * @param networkContexts list of threads which will be used by per-channel handlers
     * @param isAwaitingClusterConfiguration A predicate that defines if the given connector is awaiting for
     *     configuration
     * @throws IOException when unable to set up the connector
     */
    ConnectorImpl(
        ConnectorConfig connectorConfig,
        TimeoutsConfig timeoutConfig,
        ManagementService managementService,
        ClientManager clientManager,
        ClusterPeerSessionManager clusterPeerSessionManager,
        ReverseConnectionSessionManager reverseConnectionSessionManager,
        ConnectionValidator connectionValidator,
        WebServerManager webServerManager,
        BootstrapConfig bootstrapConfig,
        ScheduledExecutorService backgroundThreadPool,
        TimeoutSupervisor timeoutSupervisor,
        ExecutionPool inboundThreadPool,
        NetworkContextPool networkContexts,
        BooleanSupplier isAwaitingClusterConfiguration) throws IOException {
        this.connectorConfig = connectorConfig;
        this.timeoutConfig = timeoutConfig;
        this.managementService = managementService;
        this.connectionValidator = connectionValidator;
        this.networkContexts = networkContexts;
        this.isAwaitingClusterConfiguration = isAwaitingClusterConfiguration;

        // The selector of one network context from the pool serves accepts for this connector's
        // lifetime, while each accepted channel draws its own context later.
        acceptSelector = networkContexts.next().getSelector();

        this.clientManager = clientManager;

        final KeyStoreConfig keyStore = connectorConfig.getKeyStore();
        final String keyStoreFile = keyStore.getFile();
        // The keystore path is resolved against the etc directory; a read failure is rethrown as
        // IOException so the constructor reports one checked exception type.
        if (keyStoreFile != null) {
            Path resolved = bootstrapConfig.getEtcDirectory().resolve(keyStoreFile);
            try {
                theSSLContext = SSLUtils.loadSSLContext(resolved.toString(), keyStore.getPassword());
            }
            catch (DiffusionException e) {
                // The keystore cannot be read: the connector cannot be set up
                throw new IOException(e.getMessage(), e);
            }
            thisHandlesNonSSL = !keyStore.isMandatory();
            if (LOG.isInfoEnabled()) {
                LOG.info("IO_SSL_KEYSTORE_LOADED", this, resolved.normalize());
            }
        }
        else {
            theSSLContext = null;
            thisHandlesNonSSL = true;
        }

        final String webServerName = connectorConfig.getWebServer();
        // An unknown web server name yields null from loadWebServer; the connector still builds,
        // only warns, and getWebServer then returns null.
        if (webServerName != null) {
            webServer = webServerManager.loadWebServer(webServerName, clusterPeerSessionManager, reverseConnectionSessionManager,
                    backgroundThreadPool, timeoutSupervisor, inboundThreadPool);
            if (webServer == null) {
                LOG.warn("Connector {} refers to unknown web server {}", this, webServerName);
            }
        }
        else {
            webServer = null;
        }

        this.inboundThreadPool = inboundThreadPool;

        // Both helpers share the background scheduler; the registrar is given the configured
        // connection timeout.
        pingScheduler = new PingScheduler(backgroundThreadPool, connectorConfig.getSystemPingFrequency(), connectorConfig.getName());
        connectionRegistrar = new ConnectionRegistrar(backgroundThreadPool, connectorConfig.getConnectionTimeout());
    }

    @Override
    public boolean handlesNonSSL() {
        return thisHandlesNonSSL;
    }

    @Override
    public SSLContext getSSLContext() {
        return theSSLContext;
    }

    @Override
    public WebServer getWebServer() {
        return webServer;
    }

    public int getNumberOfAcceptors() {
        // Reports 1 while running and 0 when stopped, keyed off theStartTime.
        if (theStartTime >= 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getOutputBufferSize() {
        return connectorConfig.getSocketConditioning().getOutputBufferSize();
    }

    /**
     * @return this Connector's name.
     */
    @Override
    public String getName() {
        return connectorConfig.getName();
    }

    @Override
    public ConnectorConfig getConfig() {
        return connectorConfig;
    }

    @Override
    public TimeoutsConfig getTimeoutsConfig() {
        return timeoutConfig;
    }

    public long getTotalNumberOfConnections() {
        return acceptedConnections.get();
    }

    /**
     * @see com.dortaria.diffusion.comms.connector.ConnectorManageableMXBean#remove()
     */
    public void remove() {
        // The connector is stopped, closing its socket, before its management bean is
        // unregistered.
        stop();
        managementService.unregister(JMX_TYPE, getName());
    }

    /**
     * Start listening on the configured address. Does nothing if already started.
     *
     * @throws IOException when unable to start listening on the server socket
     */
    @Override
    public synchronized void start()
        throws IOException {
        // Makes start idempotent while listening; a null or closed channel, left by a failed start
        // or by stop, lets it reopen.
        if (serverSocketChannel != null && serverSocketChannel.isOpen()) {
            return;
        }

        theStartTime = SystemTime.currentTimeMillis();

        final ConnectorConfig config = getConfig();
        final InetSocketAddress address;
        final String host = config.getHost();
        // With no host the socket binds the wildcard address on the configured port.
        if (host != null) {
            address = new InetSocketAddress(host, config.getPort());
        }
        else {
            address = new InetSocketAddress(config.getPort());
        }

        serverSocketChannel = ServerSocketChannel.open();

        final ServerSocket serverSocket = serverSocketChannel.socket();
        final SocketConditioningConfig socketConfig = config.getSocketConditioning();

        try {
            // Set on the listening socket before bind so accepted sockets inherit it; Java
            // requires this for receive buffers above 64 KB.
            setReceiveBufferSize(serverSocket, socketConfig.getInputBufferSize());
            serverSocket.setReuseAddress(socketConfig.isReuseAddress());
            serverSocketChannel.socket().bind(address, config.getBacklog());

            if (LOG.isInfoEnabled()) {
                LOG.info("COMMS_CONNECTOR_CONNECTOR_STARTED", this, serverSocketChannel.socket().getLocalSocketAddress());
            }

            // The channel must be non-blocking before it can be registered with a selector.
            serverSocketChannel.configureBlocking(false);
        }
        catch (IOException e) {
            serverSocketChannel.close();
            serverSocketChannel = null;
            throw e;
        }

        acceptedConnections.set(0);
        acceptSelector.registerForAccept(this, serverSocketChannel);

        // Pings are scheduled over the client manager's sessions for each start; stop cancels
        // them.
        pingScheduler.schedule(clientManager.getClientSessions());

        if (!mbeanRegistered) {
            managementService.register(new ConnectorManageable(this), ConnectorManageableMXBean.class, JMX_TYPE, getName());
            mbeanRegistered = true;
        }

        // Landing page addresses are logged only when a web server was loaded and serves files.
        if (Objects.nonNull(webServer) && webServer.hasFileService()) {
            logLandingPageAvailable();
        }
    }

    /**
     * The OS may grant less than asked, so the granted size is read back. For example, 1048576
     * requested and 212992 granted logs a warning with both numbers; an equal or larger grant is
     * only traced.
     */
    private void setReceiveBufferSize(ServerSocket serverSocket, int size) throws SocketException {
        serverSocket.setReceiveBufferSize(size);
        final int actualReceiveBufferSize = serverSocket.getReceiveBufferSize();
        if (actualReceiveBufferSize < size) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER", new Object[] {
                    getName(),
                    size,
                    actualReceiveBufferSize });
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector '{}': allocated requested size for receive buffer: '{}'", this, actualReceiveBufferSize);
        }
    }

    @Override
    public synchronized void stop() {
        // Logs the stop only if the connector was running; after stop or before any start
        // theStartTime is -1 and nothing is logged.
        if (theStartTime > 0) {
            // Don't bother if the server never started...
            LOG.info("COMMS_CONNECTOR_CONNECTOR_STOPPED", this);
        }

        pingScheduler.cancel();

        // The selector registration is cancelled before the channel is closed; the field keeps the
        // closed channel, which start and getListenPort handle.
        final ServerSocketChannel ssc = serverSocketChannel;
        if (ssc != null) {
            acceptSelector.cancel(ssc);
            IOUtils.closeQuietly(ssc);
        }

        // Mark as not running, so uptime and acceptors report zero
        theStartTime = -1L;
    }

    @Override
    public boolean ignoresErrorsFrom(InetAddress address) {
        return connectorConfig.getIgnoreErrorsFrom().contains(address.getHostAddress());
    }

    public long getUptimeMillis() {
        final long st = theStartTime;
        // The field is read once so stop cannot change it mid-calculation; started at 1000 and now
        // 4000 gives 3000, and stopped gives 0.
        return st >= 0 ? (SystemTime.currentTimeMillis() - st) : 0;
    }

    @Override
    public boolean isAwaitingClusterConfiguration() {
        return isAwaitingClusterConfiguration.getAsBoolean();
    }

    /**
     * Gets the thread pool to use for running blocking operations.
     *
     * @return The pool to use for inbound tasks which might be blocked.
     */
    @Override
    public ExecutionPool getInboundThreadPool() {
        return inboundThreadPool;
    }

    @Override
    public String toString() {
        return getName();
    }

    private void conditionSocket(Socket socket) throws IOException {
        // Linger is disabled, so close returns at once with the platform's default close
        // behaviour, before keep-alive, Nagle and buffer sizes come from configuration.
        socket.setSoLinger(false, 0);
        final SocketConditioningConfig socketConfig = getConfig().getSocketConditioning();
        socket.setKeepAlive(socketConfig.isKeepAlive());
        socket.setTcpNoDelay(socketConfig.isNoDelay());

        setOutboundBufferSize(socket, socketConfig);
        setInboundBufferSize(socket, socketConfig);
    }

    /*package*/
    void setOutboundBufferSize(Socket socket, SocketConditioningConfig socketConfig) throws SocketException {
        // Request the configured send buffer size and check what was allocated
        final int sendBufferSize = socketConfig.getOutputBufferSize();
        socket.setSendBufferSize(sendBufferSize);
        final int actualSendBufferSize = socket.getSendBufferSize();
        // Unlike the receive side, a shortfall here is logged at info for every connection.
        if (actualSendBufferSize < sendBufferSize) {
            if (LOG.isInfoEnabled()) {
                LOG.info("COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER", new Object[]{
                    getName(),
                    sendBufferSize,
                    actualSendBufferSize });
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector {}: socket send buffer requested was allocated: {}", getName(), actualSendBufferSize);
        }
    }
    /*package*/
    void setInboundBufferSize(Socket socket, SocketConditioningConfig socketConfig) throws SocketException {
        final int requestedReceiveBufferSize = socketConfig.getInputBufferSize();
        socket.setReceiveBufferSize(requestedReceiveBufferSize);
        final int actualReceiveBufferSize = socket.getReceiveBufferSize();
        if (actualReceiveBufferSize < requestedReceiveBufferSize) {
            // Output this info/warning only once
            if (!inputBufferOversizedWarning && LOG.isInfoEnabled()) {
                LOG.info("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER", new Object[] {
                    getName(),
                    requestedReceiveBufferSize,
                    actualReceiveBufferSize });
                inputBufferOversizedWarning = true;
            }
        }
        else if (LOG.isTraceEnabled()) {
            LOG.trace("Connector {}: socket receive buffer requested was allocated: {}", getName(), actualReceiveBufferSize);
        }
    }

    /*package*/
    boolean isInputBufferOversizedWarning() {
        return inputBufferOversizedWarning;
    }

    /**
     * Sets up a connection for a particular channel on the inbound thread pool. The channel will be closed if the
     * connection is not allowed or the channel cannot be conditioned.
     *
     * @param channel  The channel.
     */
    @Override
    public void channelSetup(SocketChannel channel) {
        // Setup runs on the inbound pool, keyed by the channel, so validation and socket calls
        // stay off the accepting selector's thread.
        inboundThreadPool.execute(channel, new ChannelSetupTask(channel));
    }

    private void logLandingPageAvailable() {
        if (LOG.isInfoEnabled()) {
            final String template;
            // The template depends only on whether a keystore file is configured, not on whether
            // TLS is mandatory.
            if (connectorConfig.getKeyStore().getFile() == null) {
                template = "COMMS_CONNECTOR_LANDING_PAGE_AVAILABLE";
            }
            else {
                template = "COMMS_CONNECTOR_LANDING_PAGE_AVAILABLE_TLS";
            }

            // A wildcard bind lists every usable interface address; a configured host is logged as
            // given.
            if (connectorConfig.getHost() == null) {
                getInterfaceAddresses().forEach(
                    address -> LOG.info(template, address, connectorConfig.getPort())
                );
            }
            else {
                LOG.info(template, connectorConfig.getHost(), connectorConfig.getPort());
            }
        }
    }

    /**
     * Lists non-multicast, non-loopback addresses, dropping IPv6 link-local ones. IPv6 addresses
     * lose any scope suffix and are bracketed, e.g. "2001:db8::1%2" becomes "[2001:db8::1]". If
     * interfaces cannot be listed the result is just "localhost".
     */
    private static List<String> getInterfaceAddresses() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces())
                .stream()
                .flatMap(inf -> Collections.list(inf.getInetAddresses()).stream())
                .filter(address -> !address.isMulticastAddress())
                .filter(address -> !address.isLoopbackAddress())
                .filter(address -> !(address instanceof Inet6Address) || !address.isLinkLocalAddress())
                .map(address -> (address instanceof Inet6Address) ? "[" + address.getHostAddress().split("%")[0] + "]" : address.getHostAddress())
                .collect(Collectors.toList());
        }
        catch (SocketException e) {
            return Collections.singletonList("localhost");
        }
    }

    @Override
    public ClientManager getClientManager() {
        return clientManager;
    }

    @Override
    public synchronized int getListenPort() {
        final ServerSocketChannel ssc = serverSocketChannel;
        // While a channel exists this is the port actually bound, which differs from the
        // configured value when that is 0; otherwise it falls back to configuration.
        return ssc != null ? ssc.socket().getLocalPort() : getConfig().getPort();
    }

    /**
     * Runs on the inbound pool for one accepted channel and either closes it or registers it with
     * a read handler chain.
     */
    private final class ChannelSetupTask implements Runnable {
        private final SocketChannel channel;

        private ChannelSetupTask(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            final InetSocketAddress remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
            // Rejected channels are closed quietly and not counted as accepted connections.
            if (!connectionValidator.isConnectionAllowed(connectorConfig, remoteAddress)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Connector '{}' rejected connection from {}", getName(), remoteAddress);
                }
                IOUtils.closeQuietly(channel);
                return;
            }

            try {
                // Conditioning comes first, then finishConnect, then non-blocking mode; any
                // IOException in these steps closes the channel without counting it.
                conditionSocket(channel.socket());

                channel.finishConnect();
                channel.configureBlocking(false);
            }
            catch (IOException e) {
                IOUtils.closeQuietly(channel);
                return;
            }

            acceptedConnections.incrementAndGet();

            // Each connection draws its own network context, whose selector then drives that
            // channel's reads.
            final NetworkContext networkContext = networkContexts.next();
            final SocketConditioningConfig socketConditioning = getConfig().getSocketConditioning();
            final int inputBufferSize = socketConditioning.getInputBufferSize();
            // Every connection starts with an SSLConnectionHandler over a NetworkChannel bound to
            // the chosen context, whatever the keystore setting.
            final ReadChannelHandler initialHandler = new SSLConnectionHandler(
                ConnectorImpl.this, new NetworkChannel(channel, networkContext));

            // The registrar puts the channel on the context's selector with an InboundTask sized
            // by the configured input buffer.
            connectionRegistrar.register(
                ConnectorImpl.this,
                networkContext.getSelector(),
                channel,
                new InboundTask(inboundThreadPool, inputBufferSize, initialHandler)
            );
        }
    }
}
