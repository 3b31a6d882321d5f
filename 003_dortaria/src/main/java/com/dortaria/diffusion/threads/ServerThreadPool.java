/*
 * Builds a fast thread pool from a pool configuration, then optionally attaches a queue
 * notification handler and a rejection handler, each named by class in that configuration. A bad
 * notification handler is only logged, but a bad rejection handler makes construction fail.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadPoolListenerConfig;
import com.dortaria.diffusion.api.threads.ThreadPoolRejectionHandler;

/**
 * Extension of the fast thread pool configured from
 * {@link com.dortaria.diffusion.api.config.ThreadPoolConfig}
 *
 */
public class ServerThreadPool extends FastThreadPool {

    /**
     * Constructor.
     *
     * @param config The thread pool configuration
     * @throws APIException if the rejection handler can not be loaded
     */
    public ServerThreadPool(ThreadPoolConfig config) throws APIException {
        super(config.getName(), config.getCoreSize(), config.getMaximumSize(),
              config.getQueueSize(), config.getPriority(), config.getKeepAlive());

        ThreadPoolListenerConfig listenerConfig = config.getThreadPoolListener();

        if (listenerConfig != null) {
            // Any load or threshold-validation failure is logged as a warning inside
            // loadNotificationHandler, so the pool is still built without notifications.
            loadNotificationHandler(listenerConfig.getClassName(),
                                    listenerConfig.getQueueLowerThreshold(),
                                    listenerConfig.getQueueUpperThreshold());
        }

        String rejectionHandlerClass = config.getRejectionHandlerClass();

        if (rejectionHandlerClass != null) {
            try {
                // The class needs an accessible no-argument constructor. Any failure, including a
                // class that is not a ThreadPoolRejectionHandler, is wrapped in an APIException
                // naming the pool.
                Class<?> cls = Class.forName(rejectionHandlerClass);
                ThreadPoolRejectionHandler rejectionHandler = (ThreadPoolRejectionHandler) cls.newInstance();
                setRejectionHandler(rejectionHandler);
            } catch (Throwable e) {
                throw new APIException("Unable to load rejection handler for Thread Pool " + config.getName(), e);
            }
        }
    }
}
