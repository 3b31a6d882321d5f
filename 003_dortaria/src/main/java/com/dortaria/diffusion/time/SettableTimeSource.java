package com.dortaria.diffusion.time;

/**
 * Provides access to a fixed point in time.
 */
public final class SettableTimeSource implements TimeSource {
    /**
     * Both values are returned exactly as last set; nothing ties the millisecond reading to the
     * nanosecond reading.
     */
    private long millis;
    private long nanos;

    /**
     * Creates the time source.
     * @param millis
     * @param nanos
     */
    public SettableTimeSource(long millis, long nanos) {
        // Uses the same assignment path as later resets.
        setTime(millis, nanos);
    }

    /**
     * Set the provided time.
     */
    public void setTime(long newMillis, long newNanos) {
        this.millis = newMillis;
        this.nanos = newNanos;
    }

    /**
     * Get the fixed time in Milliseconds.
     * @return long
     */
    @Override
    public long currentTimeMillis() {
        return millis;
    }

    /**
     * Get the fixed time in Nanos.
     * @return long
     */
    @Override
    public long nanoTime() {
        return nanos;
    }

}
