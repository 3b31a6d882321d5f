package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.TimeUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A class that checks that the grace period is not exceeded.
 */
@ThreadSafe
public final class UsageProviderGraceCheckerImpl implements
    UsageProviderGraceChecker {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderGraceCheckerImpl.class);
    /**
     * The value is in seconds and can be overridden by the property below.
     */
    private static final long DEFAULT_CHECK_INTERVAL = 60;
    //interval to check grace period, in seconds
    /**
     * System property name for the grace check interval. Its
     * value is an integer representing the number of seconds.
     */
    public static final String GRACE_CHECK_INTERVAL_PROPERTY =
        "diffusion.usage.provider.grace.check.seconds";
    private final String theGraceString;
    private final long theGraceMillis;
    private final ScheduledExecutorService theExecutor;
    private final long theCheckInterval;
    @GuardedBy("this") private long theStartTime;
    @GuardedBy("this") private ScheduledFuture<?> theFuture;
    @GuardedBy("this")
    private final AtomicBoolean isChecking = new AtomicBoolean(false);

    UsageProviderGraceCheckerImpl(
        UsageProviderLinkConfiguration linkConfiguration,
        ScheduledExecutorService executor) {

        final long graceInterval = linkConfiguration.getGraceInterval();
        final TimeUnit graceTimeUnit = linkConfiguration.getGraceUnit();
        // The grace period is converted to milliseconds once; for example, 2 hours gives
        // 7,200,000.
        theGraceMillis = graceTimeUnit.toMillis(graceInterval);
        theGraceString = TimeUtils.millisecondsToTimeString(theGraceMillis);

        theExecutor = executor;
        theCheckInterval =
            ConfigurationUtils.getLongSystemProperty(
                GRACE_CHECK_INTERVAL_PROPERTY, DEFAULT_CHECK_INTERVAL);
    }

    /**
     * Requests the Checker to begin checking.
     */
    @Override
    public synchronized void startChecking() {

        // the grace period runs from the time checking starts
        if (isChecking.compareAndSet(false, true)) {
            // The start time is set only on the false-to-true change, so repeated calls do not
            // extend the grace period.
            theStartTime = SystemTime.currentTimeMillis();

            // The first check comes one interval after start. With a 10-minute grace period and a
            // 60-second interval, the warning appears between 10 and 11 minutes.
            theFuture =
                theExecutor.scheduleAtFixedRate(this::check,
                                                theCheckInterval,
                                                theCheckInterval,
                                                TimeUnit.SECONDS);
        }
    }

    /**
     * Stops the Checker.
     */
    @Override
    public synchronized void stopChecking() {
        if (isChecking.compareAndSet(true, false)) {
            // Passing true may interrupt a check that is running.
            theFuture.cancel(true);
        }
    }

    @Override
    public synchronized void close() {
        stopChecking();
    }

    private synchronized void check() {
        // warn once when the grace period has passed while still checking
        if (isChecking.get()
            && (SystemTime.currentTimeMillis() >
                theStartTime + theGraceMillis)) {
            // Cancelling without interrupting ends the repeats and leaves isChecking true, so the
            // warning appears once and startChecking does nothing until stopChecking or close
            // resets the flag.
            theFuture.cancel(false);
            LOG.warn("USAGE_PROVIDER_EXCEEDED_GRACE_PERIOD", theGraceString);
        }
    }
}
