package com.dortaria.diffusion.licence.agent;

import java.util.concurrent.TimeUnit;

/**
 * Custom verifier for extending the default license 3j validation
 *
 */
public interface ExternalLicenceVerifier {

    /**
     * This method is called on start-up. It is safe to block, a
     * {@link com.dortaria.diffusion.licence.DiffusionLicenceException} can be thrown but user should ensure
     * that it isn't cloaked by a blocking asynchronous result.
     */
    void verifyStartup();

    /**
     * This method is invoked on a periodic basis. It is safe to block but user should ensure that it isn't
     * cloaked by a blocking asynchronous result. Any unhandled exception will be caught and logged.
     */
    void verifyPeriodic();

    /**
     * @return how much time between calls of {@link #verifyPeriodic()}. Defaults at 60min
     */
    default long getVerifyPeriod() {
        // Used in milliseconds as the fixed-rate period. It must be positive, because
        // scheduleAtFixedRate rejects a zero or negative period.
        return TimeUnit.MINUTES.toMillis(60);
    }

    /**
     * @return how much time between calling {@link #verifyStartup()} and the first {@link #verifyPeriodic()}
     * If zero, first {@link #verifyPeriodic()} is called immediately.
     * Default at 5min
     */
    default long getVerifyInitialDelay() {
        // Milliseconds: 5 × 60 × 1000 = 300000 by default.
        return TimeUnit.MINUTES.toMillis(5);
    }
}
