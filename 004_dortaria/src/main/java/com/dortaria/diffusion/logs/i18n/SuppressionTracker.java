package com.dortaria.diffusion.logs.i18n;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Keeps track of the logs produced for different code markers per-thread. When logging several messages of the same
 * log code in a tight loop, it can be desirable to suppress logs that produce a lot of noise. In such cases, it may be
 * desirable to only show a suppression message. This class implements run-time control of that log suppression.
 *
 * Note that only a configured set of certain log codes are suppressed, and only if they occur repeatedly in a row.
 * When using multiple threads, it is possible that several threads have logs that are suppressed and that one thread
 * may be logging codes that are not suppressed in between the suppressed logs.
 *
 */
@NotThreadSafe
final class SuppressionTracker {

    /**
     * The number of logs that are written before any others are suppressed. E.g.: if this is '0', all suppressed logs
     * are suppressed. If this value is '5', the first five logs will be logged but any others are suppressed.
     */
    private static final int THRESHOLD = Integer.getInteger("diffusion.log_suppression.threshold", 3);

    /**
     * Codes are separated by commas or spaces, so "A, B" gives A and B.
     */
    private static final String SUPPRESSED_CODES_PROPERTY_NAME = "diffusion.log_supression.codes";

    /** The codes of logs that can be suppressed. */
    private static final String[] SUPPRESSED =
        System.getProperty(SUPPRESSED_CODES_PROPERTY_NAME,
            "PUSH-000592,PUSH-000056,PUSH-000191,PUSH-000581,TEST005").split("[, ]+");

    static {
        // to be able to use binary search
        Arrays.sort(SUPPRESSED);
    }

    /** Logger that logs suppression messages. */
    private static final Logger LOG = I18nLogger.getLogger(SuppressionTracker.class);

    /**
     * One tracker per thread, so no locking is needed, and runs of repeated codes are counted per
     * thread.
     */
    private static final ThreadLocal<SuppressionTracker> THREAD_LOCAL = new ThreadLocal<SuppressionTracker>() {

        @Override
        protected SuppressionTracker initialValue() {

            return new SuppressionTracker();
        }
    };

    /**
     * Construct or retrieve the thread-local instance of the suppression tracker.
     *
     * @return The thread-local instance of the suppression tracker.
     */
    public static SuppressionTracker forThread() {

        return THREAD_LOCAL.get();
    }

    private String lastCode = null;

    private int logCount = 0;

    /**
     * Test if a log with a particular log code should be suppressed, based on occurrence and threshold.
     *
     * @param code
     *            The log code to check.
     *
     * @return {@code true} if the log is suppressed, {@code false} otherwise.
     */
    public boolean isSuppressed(String code) {

        // Example with THRESHOLD 3: six calls in a row for a listed code log the first three and
        // suppress the last three. The next different code then warns that 3 were suppressed.
        final int previousLogCount = logCount;

        if (code.equals(lastCode)) {
            // Only listed codes advance the count. Repeats of other codes keep it at 1 and are
            // never suppressed.
            return Arrays.binarySearch(SUPPRESSED, code) >= 0 && ++logCount > THRESHOLD;
        }

        // Reset before warning, because the warning re-enters this tracker through I18nLogger;
        // with the count at 1 the nested call cannot warn again. lastCode is set afterwards so the
        // incoming code wins.
        logCount = 1;
        // When warn is disabled, the count of suppressed messages is dropped without output.
        if (previousLogCount > THRESHOLD && lastCode != null && Arrays.binarySearch(SUPPRESSED, lastCode) >= 0
            && LOG.isWarnEnabled()) {
            LOG.warn("LOG_SUPPRESSION", previousLogCount - THRESHOLD, lastCode);
        }
        lastCode = code;

        // With THRESHOLD below 1, the first message of every new listed code is suppressed.
        return THRESHOLD < 1 && Arrays.binarySearch(SUPPRESSED, code) >= 0;
    }
}
