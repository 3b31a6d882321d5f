package com.dortaria.diffusion;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component for managing Diffusion's standalone exit code.
 *
 */
// Static initializer sets up Java util logging. New code should not be implemented using this.
@SuppressWarnings("PMD.DoNotUseThreads")
public final class StandaloneExitManager implements ExitManager {

    static {
        // LogManager reads this property only once, when it is first initialised, so it must be
        // set before any java.util.logging use. Otherwise resets are not deferred.
        System.setProperty("java.util.logging.manager", ShutdownLogManager.class.getName());
    }

    private static final Logger LOG = I18nLogger.getLogger(StandaloneExitManager.class);

    /**
     * This no-op is required when log4j is not used, so we have to have a harmless placeholder to invoke.
     */
    private static final Runnable NOOP = () -> {};

    /**
     * Holds the pending java.util.logging reset, and stays a no-op if reset() is never called. It
     * is volatile because it is written by the thread calling reset and read by the handler
     * thread.
     */
    private static volatile Runnable stopJavaUtilLogging = NOOP;

    /**
     * Set by both exitIfStandalone and the handler, so Runtime.exit is called at most once and
     * never from inside the running hook, where it would block.
     */
    private final AtomicBoolean invokedExit = new AtomicBoolean(false);
    private final RuntimeProxy runtime;
    private volatile Thread shutdownThread;

    /**
     * Defers resetting java.util.logging until the shutdown handler has run.
     */
    public static class ShutdownLogManager extends LogManager {

        @Override
        public void reset() {
            // Captures the reset instead of running it, so logging keeps working during the
            // shutdown handler. A later call replaces the earlier capture.
            stopJavaUtilLogging = () -> super.reset();
        }
    }

    /**
     * Constructor.
     *
     * @param runtime the runtime
     */
    public StandaloneExitManager(RuntimeProxy runtime) {
        this.runtime = runtime;
    }

    @Override
    public void registerShutdownHandler(Shutdown controller) {
        ShutdownHandlerThread thread = new ShutdownHandlerThread(controller);
        thread.setName("Diffusion shutdown handler");
        shutdownThread = thread;
        runtime.addShutdownHook(thread);
    }

    @Override
    public void exitIfStandalone(ExitStatus exitStatus) {
        if (invokedExit.compareAndSet(false, true)) {
            Thread thread = shutdownThread;
            if (thread != null) {
                try {
                    // Removing the hook first stops a deliberate exit from also running the
                    // controller shutdown. The runtime throws IllegalStateException once shutdown
                    // is already in progress.
                    runtime.removeShutdownHook(thread);
                }
                catch (IllegalStateException ex) {
                    // It's ok for this to fail if we're already shutting down.
                    LOG.debug("Caught exception while removing shutdown hook", ex);
                }

            }
            runtime.exit(exitStatus);
        }
    }

    /**
     * If Log4j is in use, returns a task that shuts Log4j down. Otherwise returns a no-op.
     */
    private static Runnable reflectLog4JShutdown() {
        // Matches the factory class name so that no Log4j type is referenced when another binding
        // is in use.
        if (LoggerFactory.getILoggerFactory().getClass().getName().contains("Log4jLoggerFactory")) {
            return reflectShutdownMethod("org.apache.logging.log4j.LogManager");
        }
        return NOOP;
    }

    static Runnable reflectShutdownMethod(String className) {
        try {
            // The lookup happens once, here. The returned task only invokes the static method,
            // with a null target.
            Method method = Class.forName(className).getMethod("shutdown");
            return () -> {
                try {
                    method.invoke(null);
                }
                catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            };
        }
        catch (ReflectiveOperationException e) {
            LOG.info("DIFFUSION_CANT_SHUTDOWN_LOG4J");
        }
        catch (SecurityException e) {
            LOG.warn("DIFFUSION_CANT_SHUTDOWN_LOG4J", e);
        }
        return NOOP;
    }

    private final class ShutdownHandlerThread extends Thread {
        private final Shutdown controller;
        private final Runnable stopLog4j2;

        /**
         * Constructor.
         *
         * @param controller the controller to shut down
         */
        ShutdownHandlerThread(Shutdown controller) {
            this.controller = controller;
            // Resolved when the handler is registered, so no reflective lookup happens during
            // shutdown.
            this.stopLog4j2 = reflectLog4JShutdown();
        }

        @Override
        public void run() {
            invokedExit.set(true);

            LOG.info("DIFFUSION_CAUGHT_CLOSEDOWN");

            try {
                controller.shutdown("Requested by the host operating system or user", "system");
            }
            catch (Exception failedToStop) {
                // Swallowed so that both logging systems are still stopped after a failed
                // controller shutdown. Log4j goes last so that messages from earlier steps are
                // still written.
                LOG.debug("Exception caught during shutdown", failedToStop);
            }

            // Stop java.util.logging once the controller has shut down.
            stopJavaUtilLogging.run();

            // Trigger log4j shutdown last.
            stopLog4j2.run();
        }

    }
}
