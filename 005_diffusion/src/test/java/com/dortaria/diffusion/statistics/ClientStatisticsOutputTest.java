/*
 * Wires the client statistics components into a caching PicoContainer along with a server config,
 * thread pools, a bootstrap config over a temporary home and a proxied manifest. It starts the
 * container and records one HTTP Java client session. It then checks the statistics lines written
 * to standard error. Standard error is redirected to an in-memory buffer for the run and restored
 * in the finally block, before the container and the three pools are disposed.
 */
package com.dortaria.diffusion.statistics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.manifest.ProductManifest;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

/**
 * The client statistics components that the start registers, started as the container
 * starts them, log the session counts at the configured output frequency.
 */
class ClientStatisticsOutputTest {

    /**
     * JUnit injects a fresh temporary directory for each test, and the bootstrap config below
     * returns it as the home and as the parent of the etc directory.
     */
    @TempDir
    Path home;

    @Test
    void logsTheSessionCountsAtTheConfiguredFrequency() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // Declares an inbound pool of one thread and selects it by name; the pool managers below
        // are built from this threads config.
        serverConfig.getThreads().addPool("Inbound").setSize(1);
        serverConfig.getThreads().setInboundPool("Inbound");
        // With a 200 ms frequency and the 1100 ms sleep below, 1100 / 200 = 5.5, so five full
        // periods fit; the final range of 3 to 6 allows for scheduler drift.
        serverConfig.getStatistics().getClientStatistics().setOutputFrequency(200);
        final BackgroundThreadPoolImpl background = new BackgroundThreadPoolImpl(serverConfig.getThreads());
        // The pools are built in dependency order: background first, then execution pools over it,
        // then the manager over both.
        final ExecutionPoolManager executionPools = new ExecutionPoolManager(serverConfig.getThreads(), background);
        final ServerThreadPoolManager threadPools =
            new ServerThreadPoolManager(serverConfig.getThreads(), executionPools, background);
        // Only the home and etc paths are given; the licence, ext and keystore paths are null and
        // the properties are empty.
        final BootstrapConfig bootstrap = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        // Caching keeps one instance per component. The classes registered by type are built by
        // the container from the instances added here, and a later getComponent returns the same
        // SessionCounts the statistics read. The proxy answers every manifest call with the same
        // string.
        final MutablePicoContainer container = new DefaultPicoContainer(new Caching())
            .addComponent(bootstrap)
            .addComponent(serverConfig)
            .addComponent(serverConfig.getStatistics().getClientStatistics())
            .addComponent(threadPools)
            .addComponent(Proxy.newProxyInstance(ProductManifest.class.getClassLoader(),
                new Class<?>[] {ProductManifest.class}, (proxy, method, args) -> "test release"))
            .addComponent(SessionCountsImpl.class)
            .addComponent(SessionCountsServiceImpl.class)
            .addComponent(SessionCountsImpl.MBean.class);

        // Keeps the real stream so the finally block can put it back.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once; it is decoded as UTF-8 below
        // to match.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            container.start();
            // One client of this type makes both the concurrent count and this type's count 1,
            // which the last two assertions look for.
            container.getComponent(SessionCounts.class).addClient(InternalConnectionType.HTTP_JAVA_CLIENT);
            Thread.sleep(1100);
            // Stopping inside the try ends the periodic output while standard error still points
            // at the buffer.
            container.stop();
        }
        finally {
            // Restored first, so anything printed while disposing goes to the real stream.
            System.setErr(err);
            container.dispose();
            // The pools are disposed in the reverse of their construction order.
            threadPools.dispose();
            executionPools.dispose();
            background.dispose();
        }

        final String output = log.toString(StandardCharsets.UTF_8);
        // Counts only the periodic statistics lines, ignoring any other output from start or stop.
        final long lines = output.lines().filter(line -> line.contains("Client stats statistics")).count();
        // Every 200 ms for 1.1 s: five lines, give or take a slow scheduler
        assertTrue(lines >= 3 && lines <= 6, output);
        // The trailing comma keeps a count such as 10 or 12 from matching.
        assertTrue(output.contains("Concurrent Client Count=1,"), output);
        assertTrue(output.contains("HTTP Java Client=1"), output);
    }
}
