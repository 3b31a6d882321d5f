package com.dortaria.diffusion.timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.time.SystemTime;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * A timeout longer than one coarse tick of a tier.
 */
class TimeoutWheelImplTest {

    @Test
    void aTimeoutCancelledAfterItsCoarseTickDoesNotRun() {
        // 16ms ticks, 64 of them: one coarse tick of the tier is 1024ms
        final TimeoutWheelImpl fine = new TimeoutWheelImpl(16, 64);
        final TimeoutSupervisor tier = fine.addTier(64);
        final long start = SystemTime.currentTimeMillis();
        final AtomicInteger runs = new AtomicInteger();

        final Cancellable timeout = tier.scheduleTimeout(now -> runs.incrementAndGet(), 1500, TimeUnit.MILLISECONDS);
        // The coarse entry has fired and placed the rest on the fine wheel
        fine.drain(start + 1200);
        timeout.cancel();
        fine.drain(start + 5000);

        assertEquals(0, runs.get());
    }
}
