/*
 * Writes a daily line of session statistics to a ConnectionCount file in the server's log
 * directory, and owns the scheduled tasks that log the MBean and reset the overall peak. The
 * constructor makes sure the directory and file exist and are writable before start runs. start
 * schedules the daily write followed by resetDaily, and stop writes one more line at shutdown.
 * rescheduleOutput and rescheduleReset, called by the MBean, each replace their single task while
 * holding the instance lock.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.CharsetUtils;
import org.picocontainer.Startable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionCountsService} backed by a thread pool.
 */
public final class SessionCountsServiceImpl implements Startable, SessionCountsService {

    private static final Logger LOG = I18nLogger.getLogger(SessionCountsServiceImpl.class);
    private final Path connectionCountFile;
    private final SessionCountsImpl sessionCounts;
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Hold the current periodic tasks so that a reschedule can cancel the previous one; null while
     * that task is disabled.
     */
    @GuardedBy("this") private ScheduledFuture<?> outputTask;
    @GuardedBy("this") private ScheduledFuture<?> resetTask;

    /**
     * Constructor.
     *
     * @param bootstrapConfig the bootstrap configuration providing the Diffusion home directory
     * @param serverConfig the server configuration providing the default log directory
     * @param sessionCounts the SessionCountsImpl whose counts should be output
     * @param threadPools access to the thread pools used by the server
     * @throws IOException if the connection counts file can't be used.
     */
    public SessionCountsServiceImpl(
            final BootstrapConfig bootstrapConfig,
            final ServerConfig serverConfig,
            final SessionCountsImpl sessionCounts,
            final CommonThreadPools threadPools
    ) throws IOException {
        this.sessionCounts = sessionCounts;
        backgroundThreadPool = threadPools.getBackgroundThreadPool();

        final String defaultLogDirectory = serverConfig.getDefaultLogDirectory();
        // The log directory is resolved against the home directory; per Path.resolve, an absolute
        // setting replaces the home directory.
        final Path resolved = bootstrapConfig.getDiffusionHome().resolve(defaultLogDirectory);
        connectionCountFile = resolved.resolve("ConnectionCount");

        try {
            if(!Files.isDirectory(resolved)) {
                Files.createDirectories(resolved);
            }

            if(!Files.exists(connectionCountFile)) {
                Files.createFile(connectionCountFile);
            }
            else if(!Files.isWritable(connectionCountFile)) {
                // An existing file that can't be written fails construction here rather than on
                // the first daily write.
                throw new IOException(connectionCountFile + " is not writeable");
            }
        }
        catch (IOException e) {
            // Logs the file path and rethrows, so construction fails.
            LOG.warn("CLIENT_STATS_FILE_UPDATE_FAILURE", connectionCountFile);
            throw e;
        }
    }

    @Override
    public void start() {
        final Runnable dailyTask = () -> {
            printDailyStats();
            sessionCounts.resetDaily();
        };

        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // Delay until one minute past the next UTC midnight; at 22:30 UTC it is 1 hour 31 minutes.
        final Duration firstMinuteAfterMidnight = Duration.between(
            now,
            now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC).plusMinutes(1));


        // Fixed rate keeps later runs at 24-hour steps from the first run, however long each write
        // takes.
        backgroundThreadPool.scheduleAtFixedRate(
            dailyTask,
            firstMinuteAfterMidnight.toMillis(),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        LOG.info("CLIENT_STATS_WRITE_ON_SHUTDOWN");
        // Writes the day's partial line at shutdown; no resetDaily follows it.
        printDailyStats();
    }

    private void printDailyStats() {
        // The file is opened per write with CREATE and APPEND, so a deleted file is recreated and
        // earlier lines are kept. The line is made first, so resetDaily finds its count even if
        // the file can't be opened.
        final String dailyStats = sessionCounts.dailyStats();
        try (OutputStreamWriter writer =
            new OutputStreamWriter(
                Files.newOutputStream(connectionCountFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                CharsetUtils.UTF8))
        {
            writer.append(dailyStats);
            writer.flush();
        }
        catch (IOException ex) {
            // The failure is logged, not thrown, because an exception escaping the fixed-rate task
            // would stop all its later runs.
            LOG.warn("CLIENT_STATS_FILE_UPDATE_FAILURE", connectionCountFile, ex);
        }
    }

    @Override
    public void rescheduleOutput(final long period, final ClientConnectionStatisticsMXBean mbean) {
        synchronized(this) {
            final ScheduledFuture<?> oldTask = outputTask;
            if (oldTask != null) {
                // cancel(false) lets a run already in progress finish rather than interrupting it.
                oldTask.cancel(false);
            }

            // The log level is checked only at reschedule time; with INFO off no task is created.
            // The first line comes one period after scheduling, so 60000 gives one line per
            // minute.
            if (period > 0 && LOG.isInfoEnabled()) {
                outputTask = backgroundThreadPool.scheduleWithFixedDelay(
                        () -> LOG.info("CLIENT_STATS_STATISTICS", mbean),
                        period,
                        period,
                        TimeUnit.MILLISECONDS);
            }
            else {
                outputTask = null;
            }
        }
    }

    @Override
    public void rescheduleReset(final long period) {
        synchronized(this) {
            final ScheduledFuture<?> oldTask = resetTask;
            if (oldTask != null) {
                oldTask.cancel(false);
            }
            if (period > 0) {
                // Same replace-then-schedule pattern; each run restarts the overall peak through
                // SessionCountsImpl.reset.
                resetTask = backgroundThreadPool.scheduleWithFixedDelay(
                        sessionCounts::reset,
                        period,
                        period,
                        TimeUnit.MILLISECONDS);
            }
            else {
                resetTask = null;
            }
        }
    }
}
