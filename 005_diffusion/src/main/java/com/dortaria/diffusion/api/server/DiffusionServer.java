package com.dortaria.diffusion.api.server;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.EmbeddedExitManager;
import com.dortaria.diffusion.ExitManager;
import com.dortaria.diffusion.ExitStatus;
import com.dortaria.diffusion.RuntimeProxyImpl;
import com.dortaria.diffusion.ServerMode;
import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.StandaloneExitManager;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.configuration.BootstrapConfigImpl;
import com.dortaria.diffusion.log4j.DiffusionLog4jThreadContextMap;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * An implementation of the {@link EmbeddedDiffusion} interface.
 *
 * <p>A <code>main</code> method is also provided to allow use in a standalone mode.
 */
public class DiffusionServer implements EmbeddedDiffusion {

    /**
     * {@link DiffusionController} controls the running of Diffusion.
     */
    private final DiffusionController controller;

    /**
     * A {@link ExitManager} able to exit this instance if configured
     * to run standalone.
     */
    private final ExitManager exitManager;

    /**
     * Creates a DiffusionServer object with settings from {@link System#getProperties()}.
     *
     * @throws ConfigException If configuration settings are missing or incorrect.
     */
    public DiffusionServer() throws ConfigException {
        this(System.getProperties());
    }

    /**
     * Creates a DiffusionServer object using the supplied configuration properties.
     *
     * @param bootstrapProps The properties used to provide the bootstrap configuration.
     * @throws ConfigException If configuration settings are missing or incorrect.
     */
    public DiffusionServer(Properties bootstrapProps) throws ConfigException {
        this(bootstrapProps, true);
    }

    /**
     * Creates a DiffusionServer object with settings from {@link System#getProperties()}.
     *
     * @param propertiesDirectory Overrides the Diffusion configuration directory in the {@link System} properties.
     *        May be <code>null</code>.
     * @param embedded True if the server is being run as an embedded instance rather than a standalone process.
     * @throws ConfigException If configuration settings are missing or incorrect.
     */
    public DiffusionServer(String propertiesDirectory, boolean embedded)
        throws ConfigException {
            this(propertiesForDirectory(propertiesDirectory), embedded);
    }

    /**
     * Returns the live JVM-wide system properties, not a copy, so a non-null directory stays set
     * in diffusion.config.dir for the rest of the process. Null leaves the properties unchanged.
     * The directory is made absolute against the working directory, so that it is not resolved
     * again under diffusion.home.
     */
    private static Properties propertiesForDirectory(String propertiesDirectory) {
        final Properties properties = System.getProperties();
        if (propertiesDirectory != null) {
            properties.setProperty("diffusion.config.dir", Paths.get(propertiesDirectory).toAbsolutePath().toString());
        }
        return properties;
    }

    /**
     * Create an {@link EmbeddedDiffusion} object using the supplied configuration properties and the specified server mode.
     *
     * @param bootstrapProps The properties used to provide the bootstrap configuration.
     * @param embedded True if the server is being run as an embedded instance rather than a standalone process.
     * @throws ConfigException If configuration settings are missing or incorrect.
     */
    public DiffusionServer(Properties bootstrapProps, boolean embedded)
        throws ConfigException {
            this(bootstrapProps, embedded, Collections.emptyMap());
    }

    /**
     * Create an {@link EmbeddedDiffusion} object using the supplied configuration properties and the specified server mode.
     *
     * @param bootstrapProps The properties used to provide the bootstrap configuration.
     * @param embedded True if the server is being run as an embedded instance rather than a standalone process.
     * @param picoOverrides overriding PicoContainer components map
     * @throws ConfigException If configuration settings are missing or incorrect.
     *
     */
    DiffusionServer(Properties bootstrapProps,
                    boolean embedded,
                    Map<Class<?>, Class<?>> picoOverrides)
        throws ConfigException {
        // Chosen before the controller is built because the controller is given this same
        // instance. Standalone mode also gets a runtime proxy to end the process with.
        this.exitManager = embedded ? new EmbeddedExitManager() : new StandaloneExitManager(new RuntimeProxyImpl());

        final ServerMode mode = embedded ? ServerMode.EMBEDDED : ServerMode.STANDALONE;

        BootstrapConfig bootstrapConfig = BootstrapConfigImpl.create(bootstrapProps);

        controller = new DiffusionController(
            bootstrapConfig,
            mode,
            exitManager,
            picoOverrides
        );
    }

    /**
     * Returns a server configuration object.
     * @return A server configuration object.
     */
    @Override
    public final ServerConfig getConfig() {
        return controller.getServerConfig();
    }

    @Override
    public boolean isStarted() {
        return controller.isStarted();
    }

    @Override
    public boolean isStopped() {
        return controller.isStopped();
    }

    /**
     * Start an implementation of Diffusion.
     *
     * @throws APIException If the implementation of the Diffusion interface fails to start.
     */
    @Override
    public void start() throws APIException {
        final Logger logger = I18nLogger.getLogger(DiffusionServer.class);

        // The caller's context class loader is saved here and restored in the finally block on
        // every outcome, including failure.
        final ClassLoader oldCcl = Thread.currentThread().getContextClassLoader();

        try {
            // While the controller starts, classes resolved through the context loader come from
            // the loader of this class rather than the caller's.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            controller.start();
        } catch (final Exception e) {
            handleStartException(logger, e);
            throw new APIException("Unable to start Diffusion Server", e);
        } catch (final Throwable t) {
            handleStartException(logger, t);
            throw t;
        } finally {
            Thread.currentThread().setContextClassLoader(oldCcl);
        }
    }

    /**
     * Logs first so the cause is recorded even if the process exits. Stops before exiting so
     * shutdown runs first. If stop() itself fails in standalone mode, the process exits with
     * FAILED_TO_STOP and FAILED_TO_START is never reached.
     */
    private void handleStartException(Logger logger, Throwable t) {
        logger.error("DIFFUSION_SERVER_NOT_STARTED",  t);

        stop();

        exitManager.exitIfStandalone(ExitStatus.FAILED_TO_START);
    }

    /**
     * Stop Diffusion. This must be called by the calling application at the end of Diffusion's lifecycle to ensure an
     * orderly shutdown.
     */
    @Override
    public void stop() {
        // Also reached from handleStartException. Any failure to shut down exits a standalone
        // process with FAILED_TO_STOP; otherwise it is rethrown to the caller.
        try {
            controller.shutdown("DiffusionServer.stop() called", null);
        } catch (final Throwable failedToStop) {
            exitManager.exitIfStandalone(ExitStatus.FAILED_TO_STOP);
            throw failedToStop;
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     * @param callback
     *        for callbacks on server state changes. Must be non-null.
     */
    @Override
    public void addLifecycleListener(LifecycleListener callback) {
        // Rejected here so a null listener never reaches the controller.
        if (callback==null) {
            throw new NullPointerException("Callback is null");
        }
        controller.addLifecycleListener(callback);
    }

    /**
     *
     * {@inheritDoc}
     *
     * @param callback
     *        the callback to remove. Must be non-null.
     */
    @Override
    public void removeLifecycleListener(LifecycleListener callback) {
        if (callback==null) {
            throw new NullPointerException("Callback is null");
        }
        controller.removeLifecycleListener(callback);
    }

    /**
     * Gives package code the controller's Shutdown view without exposing the rest of the
     * controller.
     */
    Shutdown getShutdown() {
        return controller;
    }

    /**
     * Starts an instance of the Diffusion server in standalone mode with the specified configuration directory
     * (or system properties).
     *
     * @param args If <code>args.length &gt; 0</code> and <code>args[0]</code> is not empty, its value is used for
     *        the Diffusion configuration directory; otherwise the system properties are used unchanged.
     *
     * @throws Throwable if Diffusion fails to initialise or start.
     */
    public static void main(final String... args) throws Throwable {
        // Set before any server object is built, so these settings are in place when logging is
        // first initialised.
        System.setProperty("log4j2.is.webapp", "false");
        System.setProperty("log4j2.threadContextMap", DiffusionLog4jThreadContextMap.class.getName());

        // A separate exit manager, because if construction fails there is no server whose own
        // manager could be used.
        final StandaloneExitManager exitManager = new StandaloneExitManager(new RuntimeProxyImpl());

        final DiffusionServer server;
        try {
            // An empty first argument is treated the same as no argument, leaving the
            // configuration directory from the system properties.
            if (args.length > 0 && !args[0].isEmpty()) {
                server = new DiffusionServer(propertiesForDirectory(args[0]), false);
            } else {
                server = new DiffusionServer(propertiesForDirectory(null), false);
            }
        } catch (final Throwable ex) {
            final PrintStream err = System.err;
            // For IllegalArgumentException only the message is printed. Other throwables are
            // printed with their class name. The stack trace follows in both cases, then the
            // failure exits and is rethrown.
            if (ex instanceof IllegalArgumentException) {
                err.printf("Unable to start Diffusion Server - %s%n%n", ex.getMessage());
            } else {
                err.printf("Unable to start Diffusion Server - %s%n%n", ex);
            }
            ex.printStackTrace(err);
            exitManager.exitIfStandalone(ExitStatus.FAILED_BEFORE_START);
            throw ex;
        }

        // Failures here go through start(), which stops the server and exits with FAILED_TO_START.
        server.start();
    }
}
