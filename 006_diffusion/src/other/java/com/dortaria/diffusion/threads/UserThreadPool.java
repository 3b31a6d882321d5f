package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;

/**
 * Fast general purpose thread pool for servicing user requests.
 *
 */
final class UserThreadPool extends FastThreadPool {

    /**
     * Constructor.
     *
     * @param poolName
     *            Name to give to the pool
     * @param coreSize
     *            Minimum size of the pool
     * @param maxSize
     *            Maximum size of the pool
     * @param queueSize
     *            Queue size limit
     * @param maxPriority
     *            Thread priority
     * @param keepAliveTime
     *            Time to keep an idle thread alive for
     * @throws APIException
     */
    UserThreadPool(String
                       poolName,
                   int
                       coreSize,
                   int
                       maxSize,
                   int
                       queueSize,
                   int
                       maxPriority,
                   long
                       keepAliveTime) throws APIException {
        // All behaviour comes from FastThreadPool. ThreadPoolManager.createUserThreadPool builds
        // this pool with a keep-alive of 0.
        super(poolName, coreSize, maxSize, queueSize, maxPriority,
              keepAliveTime);
    }

}
