/*
 * Starts the JMX management service on loopback ports, with a security store written into a
 * temporary home, and connects to it as a remote JMX client. A credentials array without a
 * password is refused, and a user name with a password logs in. Reading the runtime VM name
 * succeeds and setting a memory attribute is denied with a fixed message. The store is started
 * before the service that depends on its roles, and the service is stopped whatever the outcome.
 */
package com.dortaria.diffusion.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.metrics.MBeanExportsImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerConfiguration;
import com.dortaria.diffusion.server.security.authentication.AuthenticationManagerProvider;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRolesImpl;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;

import io.prometheus.client.CollectorRegistry;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote JMX as the server offers it: a JMX client logs in with a user name and password,
 * reads what the security store's roles let it view, and is refused what they do not let it change.
 */
class ManagementServiceImplTest {

    /**
     * JUnit gives each test a fresh directory, used here as the server home, so the etc directory
     * and store file do not outlast the run.
     */
    @TempDir
    Path home;

    @Test
    void remoteClientReadsWhatItsRolesAllowAndIsRefusedTheRest() throws Exception {
        // Only the home and etc directories are real paths; the licence, ext and keystore paths
        // are null and the properties are empty.
        final BootstrapConfig bootstrap = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        // Files.writeString does not create parent directories, so etc must exist before the store
        // file is written.
        Files.createDirectories(home.resolve("etc"));
        // The script defines one role, OPERATOR, holding only VIEW_SERVER, and assigns it to
        // anonymous sessions.
        Files.writeString(home.resolve("etc/Security.store"),
            "set \"OPERATOR\" permissions [ VIEW_SERVER ]\nset roles for anonymous sessions [ \"OPERATOR\" ]\n");
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.setServerName("jmx-test");
        final SecurityStoreImpl store = new SecurityStoreImpl(bootstrap, new DirectoriesImpl(bootstrap, serverConfig));
        // The permission indexes are built over this store and passed to the authorisation
        // provider below.
        final PermissionIndexesImpl indexes = new PermissionIndexesImpl(store);
        store.start();

        final ManagementConfig config = serverConfig.getManagement();
        config.setEnabled(true);
        config.setHost("127.0.0.1");
        // Each port comes from a separate freePort call, and the registry port also forms the JNDI
        // part of the service URL below.
        config.setRegistryPort(freePort());
        config.setConnectionPort(freePort());
        // Authentication is built from the server's security configuration with default roles from
        // the store, and authorisation from the permission indexes.
        final ManagementServiceImpl management = new ManagementServiceImpl(
            config,
            new AuthenticationManagerProvider().provide(null,
                (AuthenticationManagerConfiguration) serverConfig.getSecurity(), null, null,
                new DefaultRolesImpl(store)),
            new LoggingAuthorisationProvider().provide(indexes),
            serverConfig,
            bootstrap,
            new MBeanExportsImpl(new CollectorRegistry()));
        management.start();
        // The client looks up the connector stub named jmxrmi in the RMI registry on the registry
        // port.
        final JMXServiceURL url = new JMXServiceURL(
            "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + config.getRegistryPort() + "/jmxrmi");
        // The finally block stops the service even when an assertion fails, so it does not stay
        // running after a failed test.
        try {
            // A one-element credentials array carries a user name but no password, and the connect
            // is expected to throw SecurityException.
            assertThrows(SecurityException.class,
                () -> JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {"user"})));

            try (JMXConnector connector = JMXConnectorFactory.connect(url,
                Map.of(JMXConnector.CREDENTIALS, new String[] {"user", "password"}))) {
                final MBeanServerConnection connection = connector.getMBeanServerConnection();
                final ObjectName runtime = new ObjectName("java.lang:type=Runtime");
                // Reading VmName needs only view rights, and it equals the local runtime's value
                // because server and client share one JVM.
                assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(),
                    connection.getAttribute(runtime, "VmName"));
                // Setting Verbose on the Memory MXBean is a write, which the test expects
                // VIEW_SERVER alone not to permit.
                final SecurityException refused = assertThrows(SecurityException.class,
                    () -> connection.setAttribute(new ObjectName("java.lang:type=Memory"),
                        new Attribute("Verbose", true)));
                assertEquals("Access denied.", refused.getMessage());
            }
        }
        finally {
            management.stop();
        }
    }

    /**
     * Binding port 0 lets the operating system pick a free port, which is read and then released
     * when the socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
