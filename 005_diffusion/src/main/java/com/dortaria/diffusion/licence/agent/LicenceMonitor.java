package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.Shutdown;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.Startable;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks daily for licence expiry, shutting the server down when it has
 * expired, and periodically reloads a changed licence file.
 */
public final class LicenceMonitor implements Startable {

    /**
     * The logger.
     */
    private static final I18nLogger LOG = I18nLogger.getLogger(LicenceMonitor.class);

    /**
     * Initiates a system shutdown.
     */
    private final Shutdown shutdown;

    /**
     * The executor for the licence expiry tasks.
     */
    private final ScheduledExecutorService executor;

    /**
     * The licence loader.
     */
    private final LicenceLoader loader;

    /**
     * Constructor.
     */
    public LicenceMonitor(
            final LicenceLoader loader,
            final Shutdown shutdown,
            final CommonThreadPools threadPools) {

        this.loader = loader;
        this.shutdown = shutdown;
        this.executor = threadPools.getBackgroundThreadPool();
    }

    @Override
    public void start() {
        final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);

        // Check every day at UTC midnight
        executor.scheduleAtFixedRate(
            () -> {
                if (loader.isChanged()) {
                    final I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "LICENSOR_STOPPING_DIFFUSION");

                    LOG.error(translation);
                    shutdown.shutdown(translation.getText(), null);
                }
            },
            Duration.between(
                now,
                now.toLocalDate()
                   .plusDays(1)
                   .atStartOfDay(ZoneOffset.UTC)).toMillis(),
            TimeUnit.DAYS.toMillis(1L),
            TimeUnit.MILLISECONDS);

        executor.scheduleAtFixedRate(loader::reloadIfChanged, 1L, 1L, TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        // Nothing to stop.
    }
}
