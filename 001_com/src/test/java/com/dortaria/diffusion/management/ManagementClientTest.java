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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The management client, against a server mounted on the management hub.
 */
public class ManagementClientTest {

    public interface ServerMBean {
        int getNumberOfTopics();
    }

    public static final class Server implements ServerMBean {
        @Override
        public int getNumberOfTopics() {
            return 42;
        }
    }

    @Test
    public void theClientReadsAServerMountedOnTheHub(@TempDir Path directory) throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.write(
            directory.resolve("management.properties"),
            ("host=localhost\nport=" + port + "\nuser.admin.password=secret\n").getBytes());
        BaseProperties.setPropertiesDirectory(directory.toString());

        final Registry registry = LocateRegistry.createRegistry(port);
        final DiffusionJMXServiceManagerImpl hub =
            new DiffusionJMXServiceManagerImpl(Logs.createLogger(getClass()));
        final MBeanServer mBeanServer = MBeanServerFactory.newMBeanServer();
        mBeanServer.registerMBean(new Server(), new ObjectName("Diffusion:name=Server"));
        final JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            ManagementUtils.getJMXServiceURL("AServer"),
            Collections.singletonMap(JMXConnectorServer.AUTHENTICATOR, new PasswordAuthenticator()),
            mBeanServer);
        final ManagementClient client = new ManagementClient();
        try {
            server.start();
            hub.mount("AServer", new String[] {"admin", "secret"});

            client.connect();

            assertFalse(client.hasExceptions(), () -> client.getExceptions().toString());
            final List<ServerProxy> servers = client.getDiffusionServerProxies();
            assertEquals(1, servers.size());
            assertEquals("AServer", servers.get(0).getServerName());
            assertEquals(42, servers.get(0).getAttribute("NumberOfTopics"));
        }
        finally {
            client.close();
            hub.close();
            server.stop();
            UnicastRemoteObject.unexportObject(hub, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }
}
