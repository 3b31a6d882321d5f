/*
 * Supplies System.nanoTime for measuring intervals and SystemTime's wall-clock milliseconds,
 * keeping no state.
 */
package com.dortaria.diffusion.time;

import net.jcip.annotations.Immutable;

/**
 * Provides access to the system clock.
 */
@Immutable
public final class SystemTimeSource implements TimeSource {

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public long currentTimeMillis() {
        return SystemTime.currentTimeMillis();
    }
}
