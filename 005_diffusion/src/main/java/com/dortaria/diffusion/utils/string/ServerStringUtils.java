package com.dortaria.diffusion.utils.string;

import java.util.concurrent.TimeUnit;

/**
 * Server String utils class, the server specific string utility methods.
 *
 */
public final class ServerStringUtils {
    /** Seconds in a day. */
    private static final long SECONDS_PER_DAY = TimeUnit.DAYS.toSeconds(1);

    /** Seconds in an hour. */
    private static final long SECONDS_PER_HOUR = TimeUnit.HOURS.toSeconds(1);

    /** Seconds in a minute. */
    private static final long SECONDS_PER_MINUTE = TimeUnit.MINUTES.toSeconds(1);

    private ServerStringUtils() {
        // Utility class
    }

    /**
     * Transform milliseconds into a human readable time.
     * 
     * @param millis milliseconds to be transformed
     * @return human readable string to represent given milliseconds
     */
    public static String formatDuration(long millis) {
        // Integer division drops the milliseconds. Anything under 1000, including negative values,
        // gives "0 seconds".
        long seconds = millis / 1000L;
        if (seconds <= 0l) {
            return "0 seconds";
        }

        final StringBuilder sb = new StringBuilder(50);

        // Parts run from largest to smallest, and each call returns the remainder. For example,
        // 90061000 ms is 90061 s, giving "1 day 1 hour 1 minute 1 second".
        seconds = appendPart(sb, seconds, SECONDS_PER_DAY, "day");
        seconds = appendPart(sb, seconds, SECONDS_PER_HOUR, "hour");
        seconds = appendPart(sb, seconds, SECONDS_PER_MINUTE, "minute");

        // Zero-valued parts are omitted, so 3600000 ms gives just "1 hour".
        if (seconds > 0) {
            appendWithUnits(sb, seconds, "second");
        }

        return sb.toString();
    }

    /**
     * Append a portion of the duration string.
     * 
     * @param sb string builder to append to
     * @param seconds the remaining seconds
     * @param divisor the divisor for the portion represented by this call
     * @param unit the unit string for this portion
     * @return remainder seconds
     */
    private static long appendPart(final StringBuilder sb, final long seconds, final long divisor, final String unit) {
        final long n = seconds / divisor;
        if (n > 0) {
            appendWithUnits(sb, n, unit);
            return seconds - (n * divisor);
        }
        return seconds;
    }

    /**
     * Append a portion with the appropriate units.
     * 
     * @param sb string builder to append to
     * @param n value to append
     * @param unit the unit string
     * @return the string builder (for chaining)
     */
    private static StringBuilder appendWithUnits(final StringBuilder sb, final long n, final String unit) {
        // A space separates parts but never comes first.
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(n).append(' ').append(unit);
        // Every count other than exactly 1 is plural, as in "2 hours".
        if (n != 1) {
            sb.append('s');
        }
        return sb;
    }
}
