package com.dortaria.diffusion.time;

/**
 * Functional interface for Nanosecond time source.
 */
@FunctionalInterface
public interface NanoTimeSource {
    /**
     * SystemNanoTime supplies System::nanoTime as the default implementation.
     */
    long nanoTime();
}
