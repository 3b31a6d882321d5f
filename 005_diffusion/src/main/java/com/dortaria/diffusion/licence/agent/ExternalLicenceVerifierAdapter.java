/*
 * Runs a verifier's startup check once when started, then schedules its periodic check at a fixed
 * rate on the shared background pool, using the verifier's own initial delay and period in
 * milliseconds. A startup failure is logged and rethrown, so nothing gets scheduled; periodic
 * failures are only logged.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is helper class controlling {@link ExternalLicenceVerifier} scheduling
 *
 */
public class ExternalLicenceVerifierAdapter implements Startable {

    private static final Logger logger = LoggerFactory.getLogger(ExternalLicenceVerifierAdapter.class);

    private final ExternalLicenceVerifier verifier;
    private final ScheduledExecutorService executor;

    /**
     * Creates an adapter scheduling the given verifier.
     * @param verifier verifier to schedule
     * @param pools thread pool for scheduling purposes
     */
    public ExternalLicenceVerifierAdapter(final ExternalLicenceVerifier verifier,
        final CommonThreadPools pools) {
        this.verifier = verifier;
        // The pool is shared and not owned here, so this class never shuts it down.
        this.executor = pools.getBackgroundThreadPool();
    }

    @Override
    public void start() {
        try {
            verifier.verifyStartup();
        }
        catch (final Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("Startup verification failed for verifier: {}", verifier.getClass().getSimpleName());
            }
            // Any Throwable is wrapped, even a DiffusionLicenceException from the verifier, so
            // getType on the new exception reports UNKNOWN_ERROR.
            throw new DiffusionLicenceException(e);
        }

        executor.scheduleAtFixedRate(() -> {
            try {
                verifier.verifyPeriodic();
            }
            catch (final Throwable e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Periodic verification failed for verifier {} - {}",
                        verifier.getClass().getSimpleName(), e.getMessage());
                }
            }
        }, verifier.getVerifyInitialDelay(), verifier.getVerifyPeriod(), TimeUnit.MILLISECONDS);
    }

    /**
     * The periodic task is not cancelled and keeps running on the pool.
     */
    @Override
    public void stop() {
        // NO-OP
    }

}
