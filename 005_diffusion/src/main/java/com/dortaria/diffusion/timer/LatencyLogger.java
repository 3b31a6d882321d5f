/*
 * Collects the minimum, maximum, sum and count of elapsed-time samples and writes them as one info
 * summary once a period has passed. The period is checked only when a sample is recorded, so a
 * quiet stretch logs nothing until the next sample arrives. After each summary the counters and
 * the period start are reset.
 */
package com.dortaria.diffusion.timer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Logs the min, mean and max latencies observed in a period. Also provides the sample count.
 */
@NotThreadSafe
public final class LatencyLogger {
    private static final Logger LOG = I18nLogger.getLogger(LatencyLogger.class);
    /**
     * Read once at class load from the system property, defaulting to 30000 ms.
     */
    private static final long LOG_PERIOD =
        ConfigurationUtils.getLongSystemProperty("diffusion.latency_logger.period.millis", 30000L);

    private final String name;

    private long lastResetTime = SystemTime.currentTimeMillis();

    private long sampleSum = 0;
    private long sampleCount = 0;
    /**
     * Sentinel starting values, so the first sample becomes both the minimum and the maximum.
     */
    private long max = Long.MIN_VALUE;
    private long min = Long.MAX_VALUE;

    public LatencyLogger(String name) {
        this.name = name;
    }

    /**
     * Records an elapsed time sample.
     *
     * @param elapsedTime in ms
     */
    public void recordTime(long elapsedTime) {
        // Negative samples are dropped before any statistic changes, so they never affect the
        // minimum or the mean.
        if (elapsedTime < 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("{} did not record sample because time was {}ms.", name, elapsedTime);
            }
            return;
        }

        max = Math.max(max, elapsedTime);
        min = Math.min(min, elapsedTime);
        sampleSum += elapsedTime;
        sampleCount++;

        // The check runs after the sample is added, so that sample is counted in the summary. It
        // uses strict greater-than: with the default period, a sample 30001 ms after the last
        // reset triggers a summary, but one at exactly 30000 ms does not.
        if (lastReset() > LOG_PERIOD) {
            printLog();
            reset();
        }
    }

    private void reset() {
        sampleSum = 0;
        sampleCount = 0;
        max = Long.MIN_VALUE;
        min = Long.MAX_VALUE;
        // The new period starts after the summary has been written.
        lastResetTime = SystemTime.currentTimeMillis();
    }

    /**
     * Gets the elapsed time since the last reset, in milliseconds.
     *
     * @return Time since last reset in milliseconds
     */
    private long lastReset() {
        return SystemTime.currentTimeMillis() - lastResetTime;
    }

    private void printLog() {
        if (LOG.isInfoEnabled()) {
            // The sample count is at least one here, because the only caller increments it first.
            // The mean uses integer division, so samples of 1 and 2 ms log a mean of 1 ms.
            LOG.info(
                "{}: {} samples in previous {} ms: min: {} ms, max: {} ms, mean: {} ms.",
                name,
                sampleCount,
                lastReset(),
                min,
                max,
                sampleSum / sampleCount);
        }

    }
}
