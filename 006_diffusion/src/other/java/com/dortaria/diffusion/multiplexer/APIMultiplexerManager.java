/*
 * Builds one shared event-driven multiplexer when this enum singleton is first used, starts its
 * thread at once, and lets callers register clients on it; an APIException raised during setup is
 * rethrown unchecked.
 */
package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.threads.BackgroundThreadPool;

/**
 * A multiplexer for all API implementations to use.
 */
public enum APIMultiplexerManager {

    /**
     * The singleton instance of this service.
     */
    INSTANCE;

    private final Multiplexer multiplexer; 
    
    APIMultiplexerManager() {
        try {
            final BackgroundThreadPool backgroundThreadPool = (BackgroundThreadPool)ThreadService.getBackgroundThreadPool();
            final String muxId = "API Multiplexer 1";
            // The event queue holds 131072 events (128 * 1024), the thread runs one step below
            // maximum priority, and delayed wakeups go through the pool's scheduler.
            multiplexer = new EventDrivenMultiplexer(muxId, 128 * 1024, backgroundThreadPool.getScheduledExecutorService(), Thread.MAX_PRIORITY - 1);
            multiplexer.start();
        }
        catch(APIException e) {
            throw new RuntimeException(e);
        }

    }

    public void registerClient(MultiplexerClient client) {
        multiplexer.register(client);
    }
}
