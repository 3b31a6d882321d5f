package com.dortaria.diffusion.api;

/**
 * This class will expose various time-related utilities.
 */
public final class TimeService {
    private static long theTimeAdjustment = 0;

    private TimeService() {
    }

    public static final long getCurrentTimeMillis() {
        // theTimeAdjustment is never assigned after its initial 0 here, so this returns the plain
        // system clock.
        return System.currentTimeMillis() + theTimeAdjustment;
    }

    @SuppressWarnings("unused")
    public static void synchronize(String host, int port) throws APIException {
        // does nothing; the time adjustment is never changed
    }

}
