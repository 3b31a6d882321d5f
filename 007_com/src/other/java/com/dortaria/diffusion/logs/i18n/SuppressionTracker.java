package com.dortaria.diffusion.logs.i18n;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.Arrays;

import java8.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Tracks the most recent log message code of a thread, and detects when too
 * many consecutive messages with the same code have been logged.
 */
@NotThreadSafe
final class SuppressionTracker {
    private static final int THRESHOLD = ConfigurationUtils
        .getIntegerSystemProperty("diffusion.log_suppression.threshold", 3);
    private static final String SUPPRESSED_CODES_PROPERTY_NAME =
        "diffusion.log_suppression.codes";
    private static final String DEFAULT_SUPPRESSED_CODES =
        "PUSH-000056,PUSH-000191,PUSH-000581,PUSH-000592"
            + ",PUSH-000736,PUSH-000798," + "PUSH-000847,TEST005";
    private static final String[] SUPPRESSED;
    private static final Logger LOG;
    private static final FastThreadLocal<SuppressionTracker> THREAD_LOCAL;

    static {
        final String suppressedCodes =
            ConfigurationUtils.getSystemProperty(SUPPRESSED_CODES_PROPERTY_NAME, DEFAULT_SUPPRESSED_CODES);
        // sorted so that codes can be found by binary search
        SUPPRESSED = suppressedCodes.split("[, ]+");
        Arrays.sort(SUPPRESSED);

        LOG = I18nLogger.getLogger(SuppressionTracker.class);

        THREAD_LOCAL = FastThreadLocal.withInitial((Supplier<SuppressionTracker>) SuppressionTracker::new);
    }

    /**
     * Each thread gets its own tracker, which is why the class needs no locking.
     */
    public static SuppressionTracker forThread() {
        return THREAD_LOCAL.get();
    }

    private String lastCode = null;
    private int logCount = 0;

    /**
     * Is the given message code currently suppressed, due to exceeding the
     * repeat threshold for this thread?
     *
     * @param code
     *            Log message code
     * @return Is this message suppressed?
     */
    public boolean isSuppressed(final String code) {
        /*
         * Only the most recent code is tracked. Consecutive repeats of a
         * suppressible code beyond the threshold are suppressed; a change of
         * code reports how many messages were suppressed.
         */

        final boolean suppress;

        if (code.equals(lastCode)) {
            // Only suppressible codes advance the count, so only they can trigger the warning.
            // With the default threshold of 3, five repeats log three messages and suppress two,
            // and the next different code warns that 2 were suppressed.
            suppress =
                Arrays.binarySearch(SUPPRESSED, code) >= 0
                    && ++logCount > THRESHOLD;
        } else {
            final int previousLogCount = logCount;

            // The count is reset before warning because the warning is logged through I18nLogger
            // and re-enters this method on the same thread. With the count already at 1, the
            // nested call cannot warn again.
            logCount = 1;

            if (previousLogCount > THRESHOLD && LOG.isWarnEnabled()) {
                LOG.warn("LOG_SUPPRESSION",
                    previousLogCount - THRESHOLD, lastCode);
            }

            // This is set after the warning so that the code recorded by the nested call is
            // overwritten with this one.
            lastCode = code;

            suppress = false;
        }

        return suppress;
    }
}
