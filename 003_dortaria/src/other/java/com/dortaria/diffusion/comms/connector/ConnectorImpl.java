/*
 * Runs one configured TCP connector: it accepts sockets on a host and port and prepares each
 * accepted connection for the rest of the server. The constructor resolves everything from the
 * connector config: an inbound thread pool for the AcceptSelector, an optional SSL context, an
 * optional web server and an optional policy handler. start opens, conditions and binds a
 * non-blocking server channel and hands it to the AcceptSelector; stop halts that selector, and
 * remove stops it and then tells the listener. For each accepted socket, conditionSocket applies
 * the validation policy and socket options, and createInitialHandler wraps the socket for the SSL
 * or plain connection acceptor.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.ConnectionCategory;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.clients.ConnectionValidator;
import com.dortaria.diffusion.clients.manager.ClientManager;
import com.dortaria.diffusion.command.services.v4.V4CredentialsTunnel;
import com.dortaria.diffusion.comms.NIOSSLConnectionAcceptor;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.eventpublisher.EventPublishers;
import com.dortaria.diffusion.io.nio.AcceptSelector;
import com.dortaria.diffusion.io.nio.ChannelCloser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ServerReadSelectorFactory;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.threads.ThreadPoolManager;
import com.dortaria.diffusion.webserver.WebServer;
import com.dortaria.diffusion.webserver.WebServerManager;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.xmlproperties.datatypes.ConfigurationUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main TCP Connector that waits for client connections.
 */
final class ConnectorImpl implements Connector {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorImpl.class);

  /**
   * The config of the connector.
   */
  private final ConnectorConfig connectorConfig;

  /**
   * This is a reference to the <q>owner</q> of this TCP Connector. This may be
   * <code>null</code>.
   */
  protected final ConnectorListener theListener;

  /**
   * The client manager.
   */
  private final ClientManager clientManager;

  /**
   * Event publishers.
   */
  private final EventPublishers eventPublishers;

  /**
   * WhoIs service.
   */
  private final WhoIs whoIs;

  /**
   * The connection validator.
   */
  private final ConnectionValidator connectionValidator;

  /**
   * The credentials tunnel.
   */
  private final V4CredentialsTunnel credentialsTunnel;

  /**
   * Set by each successful pass through start that finds the selector stopped, and read only by
   * getUptimeMillis while the selector is running.
   */
  private long m_startTime;

  /**
   * The (optional) SSL context.
   */
  private final SSLContext theSSLContext;

  /**
   * <code>true</code> if this socket handles non-SSL connections.
   */
  private final boolean thisHandlesNonSSL;

  /**
   * The Web Server.
   */
  private final WebServer webServer;

  /**
   * The (optional) handler for policy requests.
   */
  private final PolicyRequestHandler thePolicyRequestHandler;

  /**
   * The buffers for output.
   */
  private volatile ThreadLocalBuffers theOutputBuffers = null;

  /**
   * Supplies the connection timeout reported by getConnectionTimeout and the write timeout given
   * to every buffered channel built in createInitialHandler.
   */
  private final TimeoutsConfig timeoutsConfig;

  /**
   * Created once in the constructor and reused across start and stop; its running state is what
   * start, getUptimeMillis and the connection counters consult.
   */
  private final AcceptSelector acceptSelector;

  /**
   * Constructor.
   *
   * @param connectorConfig {@link com.dortaria.diffusion.api.config.ConnectorConfig}.
   * @param timeoutsConfig {@link com.dortaria.diffusion.api.config.TimeoutsConfig}.
   * @param listener {@link com.dortaria.diffusion.comms.connector.ConnectorListener}.
   * @param clientManager a client manager.
   * @param eventPublishers a coordinator.
   * @param whoIs the WhoIs service.
   * @param connectionValidator the connection validator.
   * @param credentialsTunnel the credentials tunnel service.
   * @param threadPoolManager a manager of Threads.
   * @param scheduledExecutorService the background executor service.
   * @param webServerManager the web server manager.
   * @param bootstrapConfig the bootstrap config.
   * @throws DiffusionException if the SSL context or the policy file could not be loaded.
   */
  public ConnectorImpl(
      ConnectorConfig connectorConfig,
      TimeoutsConfig timeoutsConfig,
      ConnectorListener listener,
      ClientManager clientManager,
      EventPublishers eventPublishers,
      WhoIs whoIs,
      ConnectionValidator connectionValidator,
      V4CredentialsTunnel credentialsTunnel,
      ThreadPoolManager threadPoolManager,
      ScheduledExecutorService scheduledExecutorService,
      WebServerManager webServerManager,
      BootstrapConfig bootstrapConfig
      ) throws DiffusionException {

    this.connectorConfig = connectorConfig;
    this.timeoutsConfig = timeoutsConfig;
    this.theListener = listener;
    this.clientManager = clientManager;
    this.eventPublishers = eventPublishers;
    this.whoIs = whoIs;
    this.connectionValidator = connectionValidator;
    this.credentialsTunnel = credentialsTunnel;

    // A connector-specific pool definition gets its own inbound pool from the manager; without
    // one, the connector shares the manager's default inbound pool.
    final String poolDefinition = connectorConfig.getThreadPoolDefinition();
    final Executor inboundThreadPool;

    if (poolDefinition != null) {
      inboundThreadPool =
          threadPoolManager.createInboundPool(poolDefinition);
    } else {
      inboundThreadPool = threadPoolManager.getInboundPool();
    }

    // The selector receives this connector, a factory that reads on the chosen inbound pool and
    // schedules on the shared executor, and the configured number of acceptors.
    acceptSelector = new AcceptSelector(
        this,
        new ServerReadSelectorFactory(inboundThreadPool, scheduledExecutorService),
        connectorConfig.getAcceptors()
    );

    final KeyStoreConfig keyStoreConfig = connectorConfig.getKeyStore();
    final String keyStoreFile = keyStoreConfig.getFile();

    // A configured keystore file turns SSL on, and the path is resolved against the bootstrap
    // config; any load failure escapes the constructor as DiffusionException.
    if (keyStoreFile != null) {
      theSSLContext =
          SSLUtils.loadSSLContext(
              bootstrapConfig.resolveResource(keyStoreFile).getPath(),
              keyStoreConfig.getPassword()
          );

      // A mandatory keystore makes the connector SSL-only. For example, a file with mandatory
      // false accepts both SSL and plain connections, and mandatory true accepts SSL alone.
      thisHandlesNonSSL = !keyStoreConfig.isMandatory();
    } else {
      // Not handling SSL
      theSSLContext = null;

      // But must therefore handle non-SSL
      thisHandlesNonSSL = true;
    }

    final String webServerName = connectorConfig.getWebServer();

    // webServer ends up null in two cases: no name is configured, or the named server is not known
    // to the manager. Only the second case logs a warning, and construction carries on either way.
    if (webServerName != null) {
      // Not null, then there should be a web server of this name

      webServer = webServerManager.loadWebServer(webServerName, clientManager);

      if (webServer == null && LOG.isWarnEnabled()) {
        LOG.warn(
            "Connector {} refers to unknown web server {}",
            this,
            webServerName);
      }
    } else {
      webServer = null;
    }

    final String policyPath = connectorConfig.getPolicyFile();

    // The port is passed through so that PolicyRequestHandler.create can choose the Silverlight
    // format (port 943) or the Flash format with a trailing zero byte; a missing or unreadable
    // file makes the constructor throw.
    if (policyPath != null) {
      final int port = connectorConfig.getPort();
      thePolicyRequestHandler = PolicyRequestHandler.create(port, policyPath, bootstrapConfig);
    } else {
      // a null policy file is OK, as we may not need one
      thePolicyRequestHandler = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handlesNonSSL() {
    return thisHandlesNonSSL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SSLContext getSSLContext() {
    return theSSLContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PolicyRequestHandler getPolicyRequestHandler() {
    return thePolicyRequestHandler;
  }

  /**
   * @return {@code True} unless this is a policy-only connector.
   */
  @Override
  public boolean handlesConnections() {
    // Only the POLICY type returns false; every other connector type is treated as accepting
    // connections.
    return connectorConfig.getType() != ConnectorConfig.Type.POLICY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean warnIfConnectionNotHandled(ConnectionInfo connectionInfo) {
    final ConnectorConfig.Type connectorType = connectorConfig.getType();

    // Event connections are accepted only by ALL or EVENT connectors. Any other connection needs
    // an ALL or CLIENT connector, and then a matching client API type: CLASSIC rejects unified
    // clients and UCI rejects classic ones. For example, a CLIENT connector set to UCI receiving a
    // non-unified client logs a warning and returns false. Any other client API type accepts both
    // kinds of client.
    if (connectionInfo.getConnectionType().isCategory(ConnectionCategory.EVENT)) {
      if (!(connectorType == ConnectorConfig.Type.ALL || connectorType == ConnectorConfig.Type.EVENT)) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(
              I18nUtils.getText("COMMS_TCP_UNSUPPORTED_EVENT_PUBLISHER_CONNECTION"),
              getName());
        }
        return false;
      }
    } else if (!(connectorType == ConnectorConfig.Type.ALL || connectorType == ConnectorConfig.Type.CLIENT)) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(
            I18nUtils.getText("COMMS_TCP_UNSUPPORTED_CLIENT_CONNECTION"),
            getName());
      }
      return false;
    } else {
      final ConnectorConfig.ClientApiType clientApiType = connectorConfig.getClientType();
      if (connectionInfo.getCapabilities().isUnifiedAPI()) {
        if (clientApiType == ConnectorConfig.ClientApiType.CLASSIC) {
          if (LOG.isWarnEnabled()) {
            LOG.warn(
                I18nUtils.getText("COMMS_CONNECTOR_UNSUPPORTED_CLIENT_TYPE_UNIFIED"),
                getName()
            );
          }
          return false;
        }
      } else {
        if (clientApiType == ConnectorConfig.ClientApiType.UCI) {
          if (LOG.isWarnEnabled()) {
            LOG.warn(
                I18nUtils.getText("COMMS_CONNECTOR_UNSUPPORTED_CLIENT_TYPE_CLASSIC"),
                getName()
            );
          }
          return false;
        }
      }
    }

    // Reached only when none of the checks above rejected the connection.
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public WebServer getWebServer() {
    return this.webServer;
  }

  /**
   * @return the number of running connection selectors.
   */
  public int getNumberOfAcceptors() {
    return acceptSelector.getNumberOfRunningConnectionSelectors();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ThreadLocalBuffers getThreadLocalOutputBuffers() {
    // Double-checked lazy creation: the volatile field makes the instance built inside the lock
    // visible to threads that skip the lock. Buffers are named "Connector_" plus the connector
    // name and sized from the output buffer setting.
    if (theOutputBuffers == null) {
      synchronized (this) {
        if (theOutputBuffers == null) {
          ConnectorConfig connectorConfig = getConfig();

          theOutputBuffers =
              ThreadLocalBuffers.getInstance(
                  "Connector_" + connectorConfig.getName(),
                  connectorConfig.getSocketConditioning().getOutputBufferSize());
        }
      }
    }

    return theOutputBuffers;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return connectorConfig.getName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConnectorConfig getConfig() {
    return connectorConfig;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getConnectionTimeout() {
    return timeoutsConfig.getConnectionTimeout();
  }

  /**
   * @return the total number of connections accepted by this connector.
   */
  public long getTotalNumberOfConnections() {
    // The count is kept by the accept selector, so this connector keeps no tally of its own.
    return acceptSelector.getNumberOfAcceptedConnections();
  }

  /**
   * Terminates this TCP Connector's use by the engine and tidies up
   * any resources.
   *
   * @throws NIOException if there was a problem doing this.
   */
  public void remove() throws NIOException {
    try {
      // The listener is told only after stop returns normally. Any Throwable, from stop or from
      // the listener, is rethrown as NIOException carrying the connector name and the exception's
      // localized message.
      stop();

      if (theListener != null) {
        theListener.connectorRemoved(this);
      }
    } catch (Throwable ex) {
      throw new NIOException("Unable to remove Connector '" + this + "' - " + ex.getLocalizedMessage());
    }
  }

  /**
   * Start listening for incoming clients.
   *
   * @throws IOException if the server socket could not be opened or bound.
   */
  public synchronized void start() throws IOException {
    // A repeated start while the selector is running returns at once, so no second server channel
    // is opened. Being synchronized with stop keeps the two from interleaving.
    if (acceptSelector.isRunning()) {
      return;
    }

    m_startTime = System.currentTimeMillis();

    ServerSocketChannel lServerChannel = ServerSocketChannel.open();
    try {
      ConnectorConfig config = getConfig();

      String host = config.getHost();
      int port = config.getPort();
      InetSocketAddress ourSocketAddress;

      // A configured host binds that address only; with no host, the InetSocketAddress(port)
      // constructor binds the wildcard address on all interfaces.
      if (host != null) {
        ourSocketAddress = new InetSocketAddress(host, port);

        if (LOG.isTraceEnabled()) {
          LOG.trace("Connector '{}' '{}:' Starting on '{}' ",
                    ourSocketAddress.getAddress().getHostAddress(),
                    this,
                    port);
        }
      } else {
        ourSocketAddress = new InetSocketAddress(port);

        LOG.trace(
            "Connector '{}:' Starting on '{}'",
            this,
            port);
      }

      ServerSocket lServerSocket = lServerChannel.socket();

      SocketConditioningConfig socketConfig = config.getSocketConditioning();

      final int receiveBufferSize = socketConfig.getInputBufferSize();
      // The receive buffer is set on the server socket before bind so that accepted sockets
      // inherit it; the operating system may grant a different size, which is then logged as a
      // warning.
      lServerSocket.setReceiveBufferSize(receiveBufferSize);

      int actualReceiveSize = lServerSocket.getReceiveBufferSize();

      if (actualReceiveSize != receiveBufferSize) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(
              I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER"),
              "Connector " + getName(),
              ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
              ConfigurationUtils.byteNumberToSizeConverter(actualReceiveSize)
          );
        }
      } else if (LOG.isTraceEnabled()) {
        LOG.trace(
            "Connector {}: socket receive buffer requested was allocated: '{}'",
            getName(),
            ConfigurationUtils.byteNumberToSizeConverter(actualReceiveSize)
        );
      }

      // Address reuse has to be set before bind for it to take effect on the listening socket.
      lServerSocket.setReuseAddress(socketConfig.isReuseAddress());
      // The configured backlog limits how many pending connections the operating system queues
      // before they are accepted.
      lServerChannel.socket().bind(ourSocketAddress, config.getBacklog());
      // The channel must be non-blocking before the accept selector can register it with an NIO
      // selector.
      lServerChannel.configureBlocking(false);

      acceptSelector.start(lServerChannel);
    } catch (IOException | RuntimeException ex) {
      // On any failure after the channel was opened, it is closed so the port is not left bound. A
      // failure to close is attached to the original exception as suppressed, and the original
      // exception is rethrown.
      try {
        lServerChannel.close();
      } catch (IOException closeEx) {
        ex.addSuppressed(closeEx);
      }
      throw ex;
    }
  }

  /**
   * Stops this TCP Connector from accepting new connections.
   */
  public synchronized void stop() {
    LOG.trace(
        "Connector '{}:' closing",
        this
    );

    // Only the accept selector is stopped here; the SSL context, policy handler and other
    // resources built in the constructor remain for a later start.
    acceptSelector.stop();
  }

  /**
   * Formats the figure from getUptimeMillis, so a stopped connector gives the elapsed-time text
   * for zero.
   */
  String getUptime() {
    return Utils.formatElapsedTime(getUptimeMillis());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean ignoresErrorsFrom(String string) {
    // Membership is an exact contains check on the configured collection, so the string has to
    // match a configured entry exactly.
    return connectorConfig.getIgnoreErrorsFrom().contains(string);
  }

  /**
   * @return the instantaneous uptime of this TCP connector
   */
  public long getUptimeMillis() {
    // For example, a connector started at 1,000 ms since the epoch and queried at 61,000 ms
    // returns 60,000; a stopped connector returns 0.
    return acceptSelector.isRunning() ? System.currentTimeMillis() - m_startTime : 0;
  }

  /**
   * @return a simple string.
   */
  @Override
  public String toString() {
    return getName();
  }

  /**
   * @return the client manager.
   */
  @Override
  public ClientManager getClientManager() {
    return clientManager;
  }

  /**
   * @return event publishers coordinator.
   */
  @Override
  public EventPublishers getEventPublishers() {
    return eventPublishers;
  }

  @Override
  public void logWithResolvedAddressAndName(
      final String message,
      final InetAddress address
  ) {
    // Logging is deferred until the WhoIs service answers, and InetAddress.getHostName may itself
    // perform a reverse lookup first. The message needs two placeholders, filled with the
    // looked-up address and then the resolved name.
    whoIs.requestLookup(
        address.getHostName(),
        new WhoIs.Listener() {
          @Override
          public void onWhoIsResponse(WhoIsDetails whoIsDetails) {
            LOG.warn(
                message,
                whoIsDetails.getAddress(),
                whoIsDetails.getResolvedName());
          }
        });
  }

  @Override
  public V4CredentialsTunnel getCredentialsTunnel() {
    return credentialsTunnel;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ReadChannelHandler createInitialHandler(SocketChannel socketChannel, ChannelCloser channelCloser) {
    // The buffered channel takes its read buffer size from the input buffer setting and its write
    // timeout from the timeouts config; the same closer is given to the channel and to the
    // acceptor.
    final NIOBufferedChannel nioBufferedChannel = new NIOBufferedChannel(
        socketChannel,
        connectorConfig.getSocketConditioning().getInputBufferSize(),
        timeoutsConfig.getWriteTimeout(),
        channelCloser
    );

    return new NIOSSLConnectionAcceptor(this, nioBufferedChannel, channelCloser);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void conditionSocket(SocketChannel socketChannel) throws NIOException {
    // The validation policy is checked before any socket option is touched, so a denied address
    // fails with NIOException and leaves the socket unconfigured.
    InetSocketAddress remoteAddress = (InetSocketAddress) socketChannel.socket().getRemoteSocketAddress();

    if (!connectionValidator.isConnectionAllowed(getName(), remoteAddress)) {
      throw new NIOException("Connection validation policy denies access from " + remoteAddress);
    }

    try {
      Socket lSocket = socketChannel.socket();
      // Turning SO_LINGER off lets close return immediately instead of blocking while unsent data
      // drains.
      lSocket.setSoLinger(false, 0);
      final SocketConditioningConfig socketConfig = getConfig().getSocketConditioning();
      lSocket.setKeepAlive(socketConfig.isKeepAlive());
      lSocket.setTcpNoDelay(socketConfig.isNoDelay());
      socketChannel.finishConnect();

      final int sendBufferSize = socketConfig.getOutputBufferSize();
      // Unlike the receive buffer, the send buffer is requested for each accepted socket; if the
      // operating system grants a different size, this is logged at info level, not as a warning.
      lSocket.setSendBufferSize(sendBufferSize);

      final int actualSendSize = lSocket.getSendBufferSize();

      if (actualSendSize != sendBufferSize) {
        if (LOG.isInfoEnabled()) {
          LOG.info(
              I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER"),
              getName(),
              ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
              ConfigurationUtils.byteNumberToSizeConverter(actualSendSize)
          );
        }
      } else if (LOG.isTraceEnabled()) {
        LOG.trace(
            "Connector {}: socket send buffer requested was allocated: {}",
            getName(),
            ConfigurationUtils.byteNumberToSizeConverter(actualSendSize)
        );
      }

      // The receive size is not set again here; the value inherited from the server socket set up
      // in start is only compared against the config.
      final int receiveBufferSize = socketConfig.getInputBufferSize();
      final int actualReceiveSize = lSocket.getReceiveBufferSize();

      if (actualReceiveSize != receiveBufferSize) {
        if (LOG.isInfoEnabled()) {
          LOG.info(
              I18nUtils.getText("COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER"),
              "Connector " + getName(),
              ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
              ConfigurationUtils.byteNumberToSizeConverter(actualReceiveSize)
          );
        }
      } else if (LOG.isTraceEnabled()) {
        LOG.trace(
            "Connector {}: socket receive buffer requested was allocated: {}",
            getName(),
            ConfigurationUtils.byteNumberToSizeConverter(actualReceiveSize)
        );
      }

      // The socket is switched to non-blocking last, after all options are applied, so that it can
      // be used with the NIO selectors; any IOException above surfaces as NIOException naming this
      // connector.
      socketChannel.configureBlocking(false);
    } catch (IOException ex) {
      throw new NIOException(this + " - Unable to condition socket", ex);
    }
  }
}
