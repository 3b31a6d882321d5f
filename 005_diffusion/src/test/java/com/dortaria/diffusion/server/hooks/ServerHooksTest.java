/*
 * Checks that the startup and shutdown hook classes named in a Server.xml run during the server
 * container's lifecycle. The test copies the project's etc/Server.xml into a temporary home with a
 * hooks element spliced in. It loads that file into a ServerConfigImpl through the XML
 * configuration loader. It then registers the config's hooks in a PicoContainer, together with the
 * components that HookRunner and ApplicationContainerImpl are built from. Start and Stop append to
 * the shared static RAN list, which the test reads after start and again after stop and dispose to
 * check both what ran and in what order.
 */
package com.dortaria.diffusion.server.hooks;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.publisher.ServerShutdownHook;
import com.dortaria.diffusion.api.publisher.ServerStartupHook;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.server.container.ApplicationContainerImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoaderImpl;
import com.dortaria.diffusion.xmlproperties.configure.ApplyConfiguration;

import io.prometheus.client.CollectorRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;
import org.picocontainer.lifecycle.CompositeLifecycleStrategy;
import org.picocontainer.lifecycle.JavaEE5LifecycleStrategy;
import org.picocontainer.lifecycle.StartableLifecycleStrategy;
import org.picocontainer.monitors.NullComponentMonitor;

/**
 * The startup and shutdown hooks that Server.xml names run as the server's container starts and is disposed,
 * with the components the controller registers for them.
 */
class ServerHooksTest {

    /**
     * Static because the hooks are named by class name in the XML, so the config creates them and
     * no list can be passed in. It is never cleared, so a second test in this class or a rerun in
     * the same JVM would begin with earlier entries.
     */
    static final List<String> RAN = new CopyOnWriteArrayList<>();

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; it serves as the
     * server's home.
     */
    @TempDir
    Path home;

    @Test
    void theHooksOfServerXmlRunWhenTheContainerStartsAndIsDisposed() throws Exception {
        // The configuration loader reads from the bootstrap's etc directory, so Server.xml must be
        // written under home/etc.
        final Path etc = Files.createDirectories(home.resolve("etc"));
        // Reads the real etc/Server.xml relative to the working directory and inserts the hooks
        // element right after the geo-ip element. If that exact text is absent, replace changes
        // nothing, no hooks are configured and the first assertion fails with an empty list.
        Files.writeString(etc.resolve("Server.xml"), Files.readString(Paths.get("etc/Server.xml")).replace(
            "<geo-ip enabled=\"false\"/>", "<geo-ip enabled=\"false\"/><hooks>"
                + "<startup-hook>" + Start.class.getName() + "</startup-hook>"
                + "<shutdown-hook>" + Stop.class.getName() + "</shutdown-hook></hooks>"));
        // The stub answers only the three methods in the map, pointing etc and home into the
        // temporary directory.
        final BootstrapConfig bootstrap = stub(BootstrapConfig.class, Map.of(
            "getEtcDirectory", etc, "getDiffusionHome", home, "getProperties", new Properties()));
        final ServerConfigImpl config = new ServerConfigImpl();
        // Fills config from the loaded XML, including the hook class names taken from the inserted
        // element.
        new ApplyConfiguration(new XmlConfigurationLoaderImpl(bootstrap, getClass().getClassLoader()))
            .configureServer(config, new Properties());

        // As the controller's container is built and the hooks registered in it.
        final NullComponentMonitor monitor = new NullComponentMonitor();
        // Caching keeps one instance per component. The composite strategy drives both Startable
        // start/stop and the JSR-250 lifecycle annotations. The null parent means every dependency
        // must be found in this container.
        final MutablePicoContainer container = new DefaultPicoContainer(new Caching(),
            new CompositeLifecycleStrategy(new StartableLifecycleStrategy(monitor), new JavaEE5LifecycleStrategy(monitor)),
            null)
            .addComponent(config)
            .addComponent(bootstrap)
            .addComponent(stub(LicenceQuery.class, Map.of()))
            .addComponent(new CollectorRegistry())
            .addComponent(getClass().getClassLoader())
            .addComponent(ApplicationContainerImpl.class)
            .addComponent(config.getHooks())
            .addComponent(HookRunner.class);

        // Starting builds the components and runs their start lifecycle, which must run the
        // startup hook exactly once.
        container.start();
        assertEquals(List.of("started"), RAN);
        container.stop();
        // Only the state after both stop and dispose is asserted, so the shutdown hook may run at
        // either step.
        container.dispose();
        assertEquals(List.of("started", "stopped"), RAN);
    }

    public static final class Start implements ServerStartupHook {
        @Override
        public boolean serverStarting() {
            // List.add always returns true here, so the hook always reports success.
            return RAN.add("started");
        }
    }

    public static final class Stop implements ServerShutdownHook {
        @Override
        public void serverStopping() {
            RAN.add("stopped");
        }
    }
}
