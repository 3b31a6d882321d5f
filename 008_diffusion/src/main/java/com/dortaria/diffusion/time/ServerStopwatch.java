package com.dortaria.diffusion.time;

import net.jcip.annotations.Immutable;

/**
 * Times the server from when it was created.
 */
@Immutable
public final class ServerStopwatch {

    private final long theStartTimeMillis = SystemTime.currentTimeMillis();

    /**
     * @return the {@link SystemTime#currentTimeMillis() time} when the
     *         stopwatch was created
     */
    public long startTimeMillis() {
        return theStartTimeMillis;
    }
}
