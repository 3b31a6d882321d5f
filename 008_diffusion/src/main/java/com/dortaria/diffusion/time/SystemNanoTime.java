/*
 * Sends each nanoTime() call to a replaceable static NanoTimeSource that defaults to
 * System::nanoTime; package code can swap it with set and restore the default afterwards.
 */
package com.dortaria.diffusion.time;

import net.jcip.annotations.NotThreadSafe;

/**
 * Nanosecond time source.
 */
@NotThreadSafe
public final class SystemNanoTime {

    private SystemNanoTime() {
    }

    private static final NanoTimeSource JDK_IMPLEMENTATION = System::nanoTime;

    private static NanoTimeSource instance = JDK_IMPLEMENTATION;

    static void set(NanoTimeSource source) {
        instance = source;
    }

    /**
     * Puts back the System::nanoTime default, so a source installed with set no longer drives
     * later nanoTime reads.
     */
    static void restoreJDKImplementation() {
        set(JDK_IMPLEMENTATION);
    }

    public static long nanoTime() {
        return instance.nanoTime();
    }
}
