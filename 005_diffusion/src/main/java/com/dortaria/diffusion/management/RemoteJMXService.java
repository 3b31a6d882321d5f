/*
 * Starts a JMX connector server over RMI that exposes the platform MBean server through an
 * authorisation wrapper, with a Diffusion authenticator checking each connection, and shuts it
 * down on close. The constructor first builds the connector environment with createEnv, which
 * picks socket factories from the configured host and optional keystore. It then creates an RMI
 * registry on the registry port, builds a connector server for the connection port and starts it,
 * which binds the connector's stub in that registry. The nested factories bind listening sockets
 * to one address, and the TLS variant also wraps each accepted connection. The registry and
 * connector server are created here and released together by close.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.ssl.SSLUtils;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManager;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.management.JMException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A service providing remote JMX access to platform beans.
 *
 */
@Immutable
final class RemoteJMXService implements Closeable {

    private static final Logger LOG = I18nLogger.getLogger(RemoteJMXService.class);

    /**
     * Created by this instance and unexported both by close and by a failed start, so the registry
     * port is freed in either case.
     */
    private final Registry theRMIRegistry;
    private final JMXConnectorServer rmiConnectorServer;

    /**
     * Constructor.
     *
     * @param config
     * @param authenticationManager
     * @param authorisation
     * @param bootstrapConfig
     *
     * @throws IOException
     *             if the registry or connector server cannot be created.
     * @throws SecurityException
     *             for illegal access conditions.
     * @throws JMException
     *             generic JMX failure.
     */
    /* package */ RemoteJMXService(
            final ManagementConfig config,
            final AuthenticationManager authenticationManager,
            final Authorisation authorisation,
            final BootstrapConfig bootstrapConfig)
            throws IOException, SecurityException, JMException {

        // An empty host means no specific interface; createEnv and the branch below both test for
        // it, so their choices of socket factory agree.
        final String host = config.getHost();
        final int registryPort = config.getRegistryPort();
        final Map<String, Object> env = createEnv(
                config,
                bootstrapConfig,
                authenticationManager);

        final String registeredHost;
        final String connectHost;

        // Wildcard case: the registry gets default RMI sockets on all interfaces, and the
        // connector reaches it through the loopback address, since the registry lives in this same
        // process.
        if (host.isEmpty()) {
            // bind to all interfaces
            registeredHost = "0.0.0.0";
            connectHost = InetAddress.getLoopbackAddress().getHostAddress();
            theRMIRegistry = LocateRegistry.createRegistry(registryPort);
        } else {
            // Setting java.rmi.server.hostname changes it for the whole JVM, so remote objects
            // exported after this point, including the connector's, advertise this host to their
            // clients.
            registeredHost = host;
            connectHost = host;
            // Bind the RMI registry and server to only the given host
            System.getProperties().put("java.rmi.server.hostname", host);

            // This is the factory createEnv chose: a TLS factory when a keystore is configured,
            // otherwise a plain factory bound to the host.
            final RMIServerSocketFactory serverSocketFactory =
                    (RMIServerSocketFactory) env.get(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE);
            if (serverSocketFactory instanceof HostBindingSslSocketFactory) {
                // With TLS configured the registry still uses a plain socket bound to the host
                theRMIRegistry = LocateRegistry.createRegistry(
                        registryPort,
                        null,
                        new HostBindingSocketFactory(host));
            } else {
                // Here the factory is a plain HostBindingSocketFactory, so the registry listens
                // only on the given host.
                theRMIRegistry = LocateRegistry.createRegistry(
                        registryPort,
                        null,
                        serverSocketFactory);
            }
        }

        try {
            // Build a RMI connector URL using the supplied hostname and port
            final JMXServiceURL url = new JMXServiceURL(
                    "service:jmx:rmi://" +
                    registeredHost +
                    ":" +
                    config.getConnectionPort() + // this is the port we expect the client to connect to
                    "/jndi/rmi://" +
                    connectHost +
                    ":" +
                    registryPort +
                    "/jmxrmi");

            // The connector is handed a wrapper built from the authorisation model around the
            // platform MBean server, so remote calls go through that wrapper rather than straight
            // to the platform beans.
            rmiConnectorServer =
                    JMXConnectorServerFactory.newJMXConnectorServer(
                            url,
                            env,
                            new AccessControlledMBeanServerFactory(
                                    authorisation).create(
                                            ManagementFactory.getPlatformMBeanServer()));

            // start exports the connector and binds its stub in the registry; isActive only
            // decides which message is logged.
            rmiConnectorServer.start();
            if (rmiConnectorServer.isActive()) {
                LOG.info("MANAGEMENT_SERVICE_STARTED", url);
            } else {
                LOG.info("MANAGEMENT_SERVICE_NOT_STARTED");
            }
        } catch (final IOException ioe) {
            // The instance is never created when the constructor throws, so nothing could call
            // close; the registry is force-unexported here to release its port before the
            // IOException is rethrown.
            UnicastRemoteObject.unexportObject(theRMIRegistry, true);

            throw ioe;
        }
    }

    /**
     * @param configuration
     * @param bootstrapConfig
     * @param authenticationManager
     * @return a map containing environment entries for the JMX server
     * @throws IOException
     */
    private static Map<String, Object> createEnv(
            final ManagementConfig configuration,
            final BootstrapConfig bootstrapConfig,
            final AuthenticationManager authenticationManager)
            throws IOException {
        // With a keystore file, clients get SslRMIClientSocketFactory and the server a TLS factory
        // bound to the host or to every address; with only a host, a plain host-bound factory;
        // with neither, no socket factory entry is set and RMI defaults apply. The authenticator
        // is added in every case.
        final Map<String, Object> env =
                new HashMap<>();

        final String host = configuration.getHost();
        final KeyStoreConfig keyStoreConfig = configuration.getKeystoreConfig();
        final String keyStoreFile = keyStoreConfig.getFile();
        if (keyStoreFile != null) {
            // A relative keystore path is resolved against the etc directory; Path.resolve returns
            // an absolute path unchanged.
            final Path resolved = bootstrapConfig.getEtcDirectory().resolve(keyStoreFile);
            final SSLContext context;
            try {
                // This runs before the registry exists, so a keystore failure rethrown as
                // IOException leaves the constructor nothing to release.
                context = SSLUtils.loadSSLContext(resolved.toString(), keyStoreConfig.getPassword());
            } catch (final DiffusionException ex) {
                // The keystore cannot be read: the service cannot be set up
                throw new IOException(ex.getMessage(), ex);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("JMX_TLS_KEYSTORE_LOADED", resolved.normalize());
            }

            env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory());

            if (!host.isEmpty()) {
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new HostBindingSslSocketFactory(
                        context,
                        host));
            } else {
                // Without a host the factory holds a null address, so its server sockets listen on
                // every local address.
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new HostBindingSslSocketFactory(
                        context));
            }
        } else if (!host.isEmpty()) {
            // Have a host but no SSL configured
            env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new HostBindingSocketFactory(
                    host));
        }

        env.put(JMXConnectorServer.AUTHENTICATOR, new DiffusionJMXAuthenticator(authenticationManager));

        return env;
    }

    @Override
    public void close() throws IOException {
        // Stops the connector first, which unbinds its stub from the registry, then unexports the
        // registry; a failed stop is only logged and the registry is still released.
        try {
            rmiConnectorServer.stop();
        } catch (final IOException ioe) {
            LOG.warn("MANAGEMENT_SERVICE_SHUTDOWN_ERROR");
        }
        try {
            // Force is true, so the registry is unexported even if calls are in progress.
            UnicastRemoteObject.unexportObject(theRMIRegistry, true);
        } catch (final NoSuchObjectException nse) {
            LOG.warn("MANAGEMENT_SERVICE_SHUTDOWN_ERROR", nse);
        }
    }

    /**
     * A server socket factory that binds to a specific host
     */
    private static class HostBindingSocketFactory implements RMIServerSocketFactory {

        /**
         * Null when no host was given, which ServerSocket treats as the wildcard address.
         */
        private final InetAddress inetAddress;

        /**
         * Constructor.
         *
         * @param host
         *
         * @throws UnknownHostException
         */
        HostBindingSocketFactory(final String host) throws UnknownHostException {
            // The name is resolved once, here; an unresolvable host throws UnknownHostException,
            // an IOException, out of createEnv or the RemoteJMXService constructor.
            inetAddress = (host == null) ? null : InetAddress.getByName(host);
        }

        /**
         * @return the inetAddress
         */
        protected final InetAddress getInetAddress() {
            return inetAddress;
        }

        @Override
        public ServerSocket createServerSocket(final int port) throws IOException {
            // A backlog of 0 makes ServerSocket use its default queue length.
            return new ServerSocket(port, 0, getInetAddress());
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !getClass().equals(o.getClass())) {
                return false;
            }
            // Equality is by exact class and bound address, so factories of the same kind for the
            // same address compare equal, as the RMI runtime expects of server socket factories.
            return Objects.equals(getInetAddress(), ((HostBindingSocketFactory) o).getInetAddress());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getInetAddress());
        }
    }

    /**
     * A SSL server socket factory that binds to a specific host
     */
    private static final class HostBindingSslSocketFactory extends HostBindingSocketFactory {

        private final SSLContext context;

        /**
         * Constructor.
         *
         * @param context
         * @throws UnknownHostException
         */
        HostBindingSslSocketFactory(final SSLContext context) throws UnknownHostException {
            this(context, null);
        }

        /**
         * Constructor.
         *
         * @param context
         * @param host
         * @throws UnknownHostException
         */
        HostBindingSslSocketFactory(final SSLContext context, final String host) throws UnknownHostException {
            super(host);
            this.context = context;
        }

        @Override
        public ServerSocket createServerSocket(final int port) throws IOException {
            return new SslServerSocket(port);
        }

        /**
         * Listens as a plain socket on the factory's address and layers TLS over each accepted
         * connection, so the handshake takes place on the connection and not on the listener.
         */
        private final class SslServerSocket extends ServerSocket {
            private SslServerSocket(final int port) throws IOException {
                super(port, 0, HostBindingSslSocketFactory.this.getInetAddress());
            }

            @Override
            public Socket accept() throws IOException {
                final SSLSocketFactory sslSocketFactory = context.getSocketFactory();
                final Socket socket = super.accept();
                // autoClose is true, so closing the returned TLS socket also closes the accepted
                // plain socket; the peer's host name and port are passed as the peer of the TLS
                // session.
                final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(
                        socket,
                        socket.getInetAddress().getHostName(),
                        socket.getPort(),
                        true);
                // The wrapped socket must play the server side of the handshake; in client mode
                // both ends would try to start it.
                sslSocket.setUseClientMode(false);
                return sslSocket;
            }

        }

        @Override
        public int hashCode() {
            // Mixes the address hash with the context's hash, matching equals, which requires both
            // to be equal.
            return super.hashCode() ^ (31 * context.hashCode());
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof HostBindingSslSocketFactory)) {
                return false;
            }
            final HostBindingSslSocketFactory other = (HostBindingSslSocketFactory) o;
            return super.equals(other)
                    && context.equals(other.context);
        }
    }

}
