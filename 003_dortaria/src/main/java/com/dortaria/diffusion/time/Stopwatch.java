package com.dortaria.diffusion.time;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

/**
 * Provides access to the time, relative to when the stopwatch was created.
 */
@Immutable
public final class Stopwatch implements StartableTimeSource {
    private final long start;
    private final long startMillis;
    private final TimeSource source;

    /**
     * Creates the stopwatch based off a time source.
     */
    /**
     * Construct a stopwatch started now, on the system clock.
     */
    public Stopwatch() {
        this(new TimeSource() {
            @Override
            public long nanoTime() {
                return System.nanoTime();
            }

            @Override
            public long currentTimeMillis() {
                return System.currentTimeMillis();
            }
        });
    }

    public Stopwatch(TimeSource source) {
        // Both readings are taken once here, so nanoTime() counts from construction and
        // startTimeMillis() never changes.
        this.start = source.nanoTime();
        this.startMillis = source.currentTimeMillis();
        this.source = source;
    }

    /**
     * Unsupported!
     */
    @Override
    public long currentTimeMillis() {
        throw new UnsupportedOperationException(
            "This implementation does not expose the current time");
    }

    /**
     * The time since the stopwatch started, as nanoseconds.
     * @return the relative time.
     */
    @Override
    public long nanoTime() {
        // Elapsed nanoseconds; 0 when the source has not advanced since construction.
        return source.nanoTime() - start;
    }

    /**
     * @return the milliseconds elapsed since the stopwatch started
     */
    public long elapsed() {
        return TimeUnit.NANOSECONDS.toMillis(nanoTime());
    }

    @Override
    public long startTimeMillis() {
        return startMillis;
    }

    /**
     * This one is started when it is constructed.
     */
    @Override
    public void start() {
        // Always throws, because construction already started the clock.
        throw new IllegalStateException("This has already been started");
    }
}
