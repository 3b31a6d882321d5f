/*
 * Loads the optional startup and shutdown hook classes named in the hooks configuration through
 * the application container, and runs them around the server lifecycle. The constructor
 * instantiates both hooks at once, so a bad class name fails construction before start can run.
 * start runs through PostConstruct and stop through PreDestroy; each does nothing when its hook
 * was not configured.
 */
package com.dortaria.diffusion.server.hooks;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.publisher.ServerShutdownHook;
import com.dortaria.diffusion.api.publisher.ServerStartupHook;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and runs user-defined startup and shutdown hooks.
 */
@Immutable
public final class HookRunner {
    private static final Logger LOG = LoggerFactory.getLogger(HookRunner.class);
    private final ServerStartupHook startHook;
    private final ServerShutdownHook shutdownHook;

    /**
     * Constructor.
     *
     * @param configuration hooks configuration
     * @param container container for loading
     * @throws InstantiateInstanceException if we could not load the hook
     */
    public HookRunner(HooksConfig configuration, ApplicationContainer container) throws InstantiateInstanceException {
        final String startHookClassName = configuration.getStartupHook();
        // A null class name leaves startHook null, and start then skips it.
        if (startHookClassName != null) {
            try {
                startHook = container.instantiate(ServerStartupHook.class, startHookClassName);
            } catch (InstantiateInstanceException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DIFFUSION_CANNOT_LOAD_STARTUP_HOOK"),
                            new Object[] {startHookClassName, e.getMessage(), e});
                }
                // Rethrown after logging so that a misconfigured hook aborts construction; the
                // shutdown hook is then never loaded.
                throw e;
            }
        } else {
            startHook = null;
        }

        // Loaded only after the startup hook succeeded or was absent.
        final String shutdownHookClassName = configuration.getShutdownHook();
        if (shutdownHookClassName != null) {
            try {
                shutdownHook = container.instantiate(ServerShutdownHook.class, shutdownHookClassName);
            } catch (InstantiateInstanceException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("DIFFUSION_CANNOT_LOAD_SHUTDOWN_HOOK"),
                            new Object[] {shutdownHookClassName, e.getMessage(), e});
                }
                throw e;
            }
        } else {
            shutdownHook = null;
        }
    }

    /**
     * Run startup hook.
     *
     * @throws DiffusionException if startup hook denies
     */
    @PostConstruct
    public void start() throws DiffusionException {
        if (startHook != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("DIFFUSION_RUNNING_STARTUP_HOOK"),
                        startHook.getClass().getName());
            }
            // A false return from serverStarting counts as a refusal and leaves start as a
            // DiffusionException.
            if (!startHook.serverStarting()) {
                throw new DiffusionException("Startup hook returned false");
            }
        }
    }

    /**
     * Run shutdown hook.
     */
    @PreDestroy
    public void stop() {
        // Null when no shutdown hook was configured, making stop a no-op.
        if (shutdownHook != null) {
            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("DIFFUSION_RUNNING_SHUTDOWN_HOOK"),
                        shutdownHook.getClass().getName());
            }
            shutdownHook.serverStopping();
        }
    }
}
