/*
 * Builds a FastThreadPool for inbound requests. The name, core and maximum sizes, queue size,
 * priority and keep-alive are copied straight from the ThreadPoolConfig. If the config names a
 * pool listener, its class is instantiated through the application container. It is installed as
 * the notification handler with the configured queue lower and upper thresholds, and this is
 * logged at info. In every case the pool is then given ThreadService's CallerRunsRejectionPolicy
 * as its rejection handler.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadPoolListenerConfig;
import com.dortaria.diffusion.api.threads.ThreadPoolNotificationHandler;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread pool for inbound requests.
 *
 */
class InboundThreadPool extends FastThreadPool {
    /**
     * Logger.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(InboundThreadPool.class);

    /**
     * Thread pool creation.
     *
     * @param config
     *            configuration of the thread pool.
     * @param applicationContainer
     *            the container.
     * @throws APIException
     *             If the notification handler cannot be loaded.
     */
    public InboundThreadPool(ThreadPoolConfig config,
        ApplicationContainer applicationContainer) throws APIException {
        super(config.getName(), config.getCoreSize(), config.getMaximumSize(),
                config.getQueueSize(), config.getPriority(),
                config.getKeepAlive());

        ThreadPoolListenerConfig poolListenerConfig =
                config.getThreadPoolListener();

        // With no listener config, no notification handler is set, and construction goes straight
        // to the rejection policy.
        if (poolListenerConfig != null) {
            String handlerClassName = poolListenerConfig.getClassName();
            ThreadPoolNotificationHandler handler;

            try {
                handler =
                        applicationContainer.instantiate(
                                ThreadPoolNotificationHandler.class,
                                handlerClassName);
            } catch (InstantiateInstanceException e) {
                // A failed instantiation is wrapped in an APIException naming the class.
                // Construction then fails instead of producing a pool without its configured
                // handler.
                throw new APIException(
                        "Unable to load thread pool notification handler from class "
                                + handlerClassName, e);
            }

            // The thresholds are passed on as configured, with no check here on their order or
            // range.
            final int lowerThreshold =
                    poolListenerConfig.getQueueLowerThreshold();
            final int upperThreshold =
                    poolListenerConfig.getQueueUpperThreshold();

            setNotificationHandler(handler, lowerThreshold, upperThreshold);

            if (LOG.isInfoEnabled()) {
                LOG.info(
                        I18nUtils.getText("THREADS_POOL_NOTIFICATION_HANDLER_LOADED"),
                        handlerClassName,
                        this,
                        upperThreshold,
                        lowerThreshold);
            }
        }

        // This runs after both branches, so every inbound pool gets the same rejection handler
        // whether or not a listener was configured.
        setRejectionHandler(new ThreadService.CallerRunsRejectionPolicy());
    }
}
