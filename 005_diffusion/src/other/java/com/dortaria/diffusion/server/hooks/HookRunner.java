/*
 * Loads optional server startup and shutdown hooks when constructed and runs them through the
 * Startable lifecycle: start() calls the startup hook and stop() calls the shutdown hook. A hook
 * whose class name is not configured is left null, and its step then does nothing. A configured
 * hook that cannot be instantiated is logged and rethrown, so construction fails.
 */
package com.dortaria.diffusion.server.hooks;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.publisher.ServerShutdownHook;
import com.dortaria.diffusion.api.publisher.ServerStartupHook;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.repackaged.picocontainer.Startable;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A lifecycle container for the server startup and shutdown hooks.
 *
 */
@Immutable
public final class HookRunner implements Startable {
    private static final Logger LOG = I18nLogger.getLogger(HookRunner.class);

    private final ServerStartupHook startHook;
    private final ServerShutdownHook shutdownHook;

    /**
     * Construct.
     *
     * @param configuration
     * @param container
     * @throws InstantiateInstanceException
     */
    public HookRunner(HooksConfig configuration, ApplicationContainer container) throws InstantiateInstanceException {
        // A null class name means no startup hook. Instantiation happens here rather than in
        // start(), so a bad class name is detected before start() is ever called.
        final String startHookClassName = configuration.getStartupHook();
        if (startHookClassName != null) {
            try {
                startHook = container.instantiate(ServerStartupHook.class, startHookClassName);
            }
            catch (InstantiateInstanceException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("DIFFUSION_CANNOT_LOAD_STARTUP_HOOK", startHookClassName, e.getMessage(), e);
                }

                // The exception is rethrown after logging, so no HookRunner is created with a
                // configured hook missing.
                throw e;
            }
        }
        else {
            startHook = null;
        }

        String shutdownHookClassName = configuration.getShutdownHook();

        if (shutdownHookClassName != null) {
            try {
                shutdownHook = container.instantiate(ServerShutdownHook.class, shutdownHookClassName);
            }
            catch (InstantiateInstanceException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("DIFFUSION_CANNOT_LOAD_SHUTDOWN_HOOK", shutdownHookClassName, e.getMessage(), e);
                }
                throw e;
            }

        }
        else {
            shutdownHook = null;
        }
    }

    @Override
    public void start() {
        if (startHook != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("DIFFUSION_RUNNING_STARTUP_HOOK", startHook.getClass().getName());
            }

            // A false return stops startup. It is turned into an unchecked IllegalStateException
            // carrying a DiffusionException, which can leave start() even though start() declares
            // no checked exceptions.
            if (!startHook.serverStarting()) {
                throw new IllegalStateException(new DiffusionException("Startup hook returned false"));
            }
        }
    }

    @Override
    public void stop() {
        // Nothing here checks the outcome of the shutdown hook, and any exception it throws
        // propagates out of stop().
        if (shutdownHook != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("DIFFUSION_RUNNING_SHUTDOWN_HOOK", shutdownHook.getClass().getName());
            }
            shutdownHook.serverStopping();
        }
    }
}
