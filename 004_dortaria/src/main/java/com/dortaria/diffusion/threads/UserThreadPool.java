package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.api.APIException;

/**
 * A thread pool to be used by user (client) threads.
 *
 */
final class UserThreadPool extends FastThreadPool {

    UserThreadPool(String name, int core, int max, int queueSize, int priority, long keepAliveTime)
    throws APIException {
        // All settings pass through unchanged; this pool differs from its superclass only by type.
        super(name,
                core,
                max,
                queueSize,
                priority,
                keepAliveTime);
    }

}
