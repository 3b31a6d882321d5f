/*
 * Holds one process-wide event-driven multiplexer for the API services. It is built and started
 * when the enum is first initialised.
 */
package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.threads.BackgroundThreadPool;

/**
 * Simple singleton to provide the API services with a multiplexer.
 */
public enum APIMultiplexerManager {
    INSTANCE;

    private final EventDrivenMultiplexer multiplexer;

    private APIMultiplexerManager() {
        try {
            final BackgroundThreadPool backgroundThreadPool =
                (BackgroundThreadPool)ThreadService.getBackgroundThreadPool();
            final String muxId = "API Multiplexer 1";
            // The event queue holds up to 1 << 17 = 131072 events, and the thread runs one below
            // maximum priority.
            multiplexer = new EventDrivenMultiplexer(
                muxId,
                1 << 17,
                backgroundThreadPool.getScheduledExecutorService(),
                Thread.MAX_PRIORITY - 1);
            multiplexer.start();
        } catch (APIException e) {
            // Making the exception unchecked fails the enum's initialisation, so INSTANCE cannot
            // be used.
            throw new RuntimeException(e);
        }
    }

    public void registerClient(MultiplexerClient client) {
        // Register has no thread assertion, so any thread may call it.
        multiplexer.register(client);
    }
}
