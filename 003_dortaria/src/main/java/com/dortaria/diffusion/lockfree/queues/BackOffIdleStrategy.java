package com.dortaria.diffusion.lockfree.queues;

import java.util.concurrent.locks.LockSupport;

/**
 * Thread idle strategy for consumer.
 * <p>
 * Spin for 1,000 rounds, then yield for 1,000 rounds. Then park for a
 * duration scaled by the round count up to 20,000 rounds, then park for the
 * maximum duration on every request.
 */

public final class BackOffIdleStrategy implements IdleStrategy {

    private final static long BACKOFF_PARK_NANOS =
            Long.getLong("diffusion.backoff.park.nanos", 100000l);

    private final static long BACKOFF_MAX_PARK_NANOS =
            Long.getLong("diffusion.backoff.max.park.nanos", 1000000l);

    public BackOffIdleStrategy() {
    }

    @Override
    public int idle(int aState) {
        // States up to 1,000 return at once (spin), 1,001 to 2,000 yield, 2,001 to 20,000 park for
        // 100,000 ns times aState / 2000 (4,500 gives 200,000 ns), and anything above parks for
        // the maximum.
        if (aState > 20000) {
            LockSupport.parkNanos(BACKOFF_MAX_PARK_NANOS);
        } else if (aState > 2000) {
            // scale park
            LockSupport.parkNanos(BACKOFF_PARK_NANOS * (aState / 2000));
        } else if (aState > 1000) {
            Thread.yield();
        }

        return aState + 1;
    }

}
