/*
 * Mounts one JMX connector server on the management hub and checks what the management client sees
 * through it. A one-time setup writes the management properties for a free local port, starts an
 * RMI registry there, serves an MBean server holding one server MBean behind a password
 * authenticator, and mounts that server on the hub by name. Each test uses a fresh client that is
 * closed after it, while the hub, connector server and registry live for the whole class.
 */
package com.dortaria.diffusion.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dortaria.diffusion.api.management.ManagementClient;
import com.dortaria.diffusion.api.management.ServerProxy;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.BaseProperties;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management client, against a server mounted on the management hub.
 */
public class ManagementClientTest {

    /**
     * Standard MBean pattern: an interface named after the class plus "MBean" makes JMX expose the
     * getter as the read-only attribute "NumberOfTopics".
     */
    public interface ServerMBean {
        int getNumberOfTopics();
    }

    public static final class Server implements ServerMBean {
        @Override
        public int getNumberOfTopics() {
            return 42;
        }
    }

    private static Registry registry;
    private static DiffusionJMXServiceManagerImpl hub;
    private static JMXConnectorServer server;
    private final ManagementClient client = new ManagementClient();

    /**
     * Once for the class, as the management properties are read once.
     */
    @BeforeAll
    public static void mountAServerOnTheHub(@TempDir Path directory) throws Exception {
        final int port;
        // Binding port 0 asks the system for a free port; the socket is closed at once so the
        // registry below can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.write(
            directory.resolve("management.properties"),
            ("host=localhost\nport=" + port + "\nuser.admin.password=secret\n").getBytes());
        BaseProperties.setPropertiesDirectory(directory.toString());

        // The registry takes the port written into the properties just above.
        registry = LocateRegistry.createRegistry(port);
        hub = new DiffusionJMXServiceManagerImpl(Logs.createLogger(ManagementClientTest.class));
        final MBeanServer mBeanServer = MBeanServerFactory.newMBeanServer();
        mBeanServer.registerMBean(new Server(), new ObjectName("Diffusion:name=Server"));
        server = JMXConnectorServerFactory.newJMXConnectorServer(
            ManagementUtils.getJMXServiceURL("AServer"),
            Collections.singletonMap(JMXConnectorServer.AUTHENTICATOR, new PasswordAuthenticator()),
            mBeanServer);
        server.start();
        // Mounting comes after start, as the hub opens its own connection to the running connector
        // server with the admin credentials the authenticator checks.
        hub.mount("AServer", new String[] {"admin", "secret"});
    }

    @AfterEach
    public void closeTheClient() {
        client.close();
    }

    @AfterAll
    public static void stop() throws Exception {
        // Teardown runs in reverse of setup: hub, then connector server, then the registry,
        // unexported even if calls are still in flight.
        hub.close();
        server.stop();
        UnicastRemoteObject.unexportObject(registry, true);
    }

    @Test
    public void theClientReadsAServerMountedOnTheHub() throws Exception {
        client.connect();

        assertFalse(client.hasExceptions(), () -> client.getExceptions().toString());
        final List<ServerProxy> servers = client.getDiffusionServerProxies();
        assertEquals(1, servers.size());
        assertEquals("AServer", servers.get(0).getServerName());
        assertEquals(42, servers.get(0).getAttribute("NumberOfTopics"));
    }

    @Test
    public void theClientClosesItsConnectionsToTheServers() throws Exception {
        client.connect();
        // Connecting a second time still leaves only one client connection beside the hub's, as
        // the count of two shows.
        client.connect();
        // the hub's and the client's
        assertEquals(2, server.getConnectionIds().length);

        client.close();

        assertEquals(1, server.getConnectionIds().length);
    }
}
