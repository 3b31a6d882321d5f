/*
 * Tracks connected clients: the current count, the peak concurrent count, a count of additions
 * since the daily line was last written, and per connection type counts, all exposed through a
 * management bean. addClient and removeClient update atomic counters from any thread; start must
 * be called to register the bean and schedule the background work. A daily task appends one line
 * to a ConnectionCount file and clears the daily count. When client statistics are enabled, a
 * periodic output task logs the bean's summary and a periodic reset task lowers the peak to the
 * current count and clears the per type counts. Both periods can be changed at runtime through the
 * bean, which cancels the old task and schedules a replacement.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.DiffusionControllerMBean;
import com.dortaria.diffusion.api.ConnectionType;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementServiceSupport;
import com.dortaria.diffusion.scheduling.Scheduler;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics for connected clients.
 */
@ThreadSafe
public final class ClientConnectionStatisticsImpl implements ClientConnectionStatistics {

    private static final Logger LOG = LoggerFactory.getLogger(ClientConnectionStatisticsImpl.class);

    private static final String TEMP_DIRECTORY_KEY = "java.io.tmpdir";
    /**
     * Read once when the class loads and used as the log directory whenever the configured
     * directory cannot be resolved.
     */
    private static final String TEMP_DIRECTORY = System.getProperty(TEMP_DIRECTORY_KEY);
    private final ClientStatisticsConfig configuration;
    /**
     * Where statistics are logged.
     */
    private String logDirectory;

    private final Scheduler scheduler;
    private final ManagementServiceSupport management;
    private final ScheduledExecutorService backgroundThreadPool;
    private final TimeSource clock;

    /**
     * Server release, written to the daily statistics file.
     */
    private final String releaseString;

    /**
     * Used to update the controller log.
     */
    private final StatisticsLogger statisticsManager;

    /**
     * Only rises in addClient and is only lowered by reset, which sets it to the current
     * concurrent count; the daily task reads it but leaves it unchanged.
     */
    private final AtomicInteger maximumConcurrentClientCount = new AtomicInteger(0);
    /**
     * Never goes below zero, because removeClient stops decrementing at zero.
     */
    private final AtomicInteger concurrentClientCount = new AtomicInteger(0);
    /**
     * Incremented on every addClient, so a client that connects twice counts twice; the daily task
     * clears it with getAndSet when it builds its line.
     */
    private final AtomicInteger theDailyClientCount = new AtomicInteger(0);

    /**
     * The key set is fixed in the constructor and the map is wrapped as unmodifiable, so lookups
     * need no lock; only the atomic values change.
     */
    private final Map<ConnectionType, AtomicLong> countsByConnection;

    private final MBean mbean = new MBean();

    /** Scheduled task for logging statistics. */
    @GuardedBy("this")
    private ScheduledFuture<?> outputTask;

    /** Scheduled task for resetting statistics. */
    @GuardedBy("this")
    private ScheduledFuture<?> resetTask;

    /**
     * Constructor.
     *
     * @param statisticsConfig  the {@link StatisticsConfig} to use
     * @param loggingConfig  the {@link LoggingConfig} containing logging properties.
     * @param scheduler  used for scheduling maintenance of the statistics.
     * @param management  the {@link ManagementServiceSupport} to use
     * @param serverThreadPools  where to fetch thread pools from.
     * @param clock  the {@link TimeSource} to use
     * @param diffusionControllerMBean  for accessing the system version.
     * @param statisticsManager  used to log statistics.
     */
    public ClientConnectionStatisticsImpl(
            StatisticsConfig statisticsConfig,
            LoggingConfig loggingConfig,
            Scheduler scheduler,
            ManagementServiceSupport management,
            ServerThreadPools serverThreadPools,
            TimeSource clock,
            DiffusionControllerMBean diffusionControllerMBean,
            StatisticsLogger statisticsManager) {
        configuration = statisticsConfig.getClientStatistics();
        this.scheduler = scheduler;
        this.management = management;
        backgroundThreadPool = serverThreadPools.getBackgroundThreadPool();
        this.clock = clock;
        this.releaseString = diffusionControllerMBean.getRelease();
        this.statisticsManager = statisticsManager;

        try {
            // The configured log directory is resolved against the config location and the install
            // home; an IllegalArgumentException from that resolution falls through to the
            // temporary directory with a warning.
            logDirectory = IOUtils.resolveResource(
                    loggingConfig.getDefaultLogDirectory(),
                    ConfigManager.getServerConfig().getConfigLocation(),
                    ConfigManager.getServerConfig().getDiffusionHome()).getPath();
        } catch (IllegalArgumentException iae) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("USING_TEMP_LOG_DIR"),
                        loggingConfig.getDefaultLogDirectory(),
                                TEMP_DIRECTORY);
            }
            logDirectory = TEMP_DIRECTORY;
        }

        // create a counter for each connection type
        final Map<ConnectionType, AtomicLong> connectionCounts =
                new HashMap<>(InternalConnectionType.values().length);
        // One counter is created up front for each InternalConnectionType value, and no keys are
        // added later, so addClient and reset work only on this set.
        for (final ConnectionType type : InternalConnectionType.values()) {
            final AtomicLong aLong = new AtomicLong(0);
            connectionCounts.put(type, aLong);
        }
        countsByConnection = Collections.unmodifiableMap(connectionCounts);
    }

    /**
     * Start collecting statistics.
     */
    @PostConstruct
    public void start() {
        // Registers the bean under the MXBean interface so management clients can read the
        // counters and change the output and reset frequencies.
        management.registerAnnotated(mbean, ClientConnectionStatisticsMXBean.class);

        // update the last 24 hours stats
        Runnable dailyTask = new Runnable() {

            @Override
            public void run() {
                // log the previous day's stats
                StringBuilder sb = new StringBuilder(100);
                // The line holds the current time, the release, the daily count and the peak, tab
                // separated and ending in CRLF; getAndSet reads and clears the daily count in one
                // step, so an addClient racing with this lands in the next day's count instead of
                // being lost.
                sb.append(Utils.formatDateTime(clock.currentTimeMillis()))
                    .append('\t').append(releaseString)
                    .append('\t').append(theDailyClientCount.getAndSet(0))
                    .append('\t').append(maximumConcurrentClientCount.get())
                    .append("\r\n");
                File statFile = new File(logDirectory, "ConnectionCount");
                OutputStreamWriter writer = null;
                try {
                    // Makes sure the file exists; its false result when the file is already there
                    // is ignored, and the stream opened next with append set to true adds the line
                    // at the end.
                    statFile.createNewFile();
                    writer = new OutputStreamWriter(new FileOutputStream(
                        statFile, true), "UTF-8");
                    writer.append(sb.toString());
                    writer.flush();
                } catch (IOException ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText(
                                "STATISTICS_FILE_UPDATE_FAILURE"),
                                statFile, ex);
                    }
                } finally {
                    // The writer is closed even if the write fails. The daily count was already
                    // cleared when the line was built, whether or not the line is written. The
                    // maximum concurrent count is not cleared here; only reset() does that.
                    IOUtils.closeQuietly(writer);
                }
            }
        };

        // schedule daily stats output
        scheduler.schedule(
                "Client Statistics",
                "1 0 * * *",
                dailyTask);

        // The daily file is written whatever this flag says; only the periodic output and reset
        // tasks depend on it.
        if (configuration.isEnabled()) {

            rescheduleOutput(configuration.getOutputFrequency());

            rescheduleReset(configuration.getResetFrequency());
        }
    }

    /**
     * Reschedules the output of statistics to the new period.
     *
     * @param period The new period, 0 or less indicates off.
     */
    private void rescheduleOutput(long period) {
        // Each run logs the bean's toString summary through the statistics logger.
        final Runnable outputRunnable = new Runnable() {

            @Override
            public void run() {
                statisticsManager.logStatistics(mbean.toString());
            }

        };

        // Locking on this makes cancelling the old task and storing the new one a single step, so
        // start and the bean setters, called concurrently, cannot leave two tasks of the same kind
        // running.
        synchronized (this) {
            final ScheduledFuture<?> oldTask = outputTask;
            if (oldTask != null) {
                // cancel(false) lets a run already in progress finish instead of interrupting it.
                oldTask.cancel(false);
            }

            if (period > 0) {
                // With a fixed delay the first run comes one period after scheduling and each
                // later run one period after the previous finishes; for a period of 60000 the
                // summary is first logged a minute from now.
                outputTask = backgroundThreadPool.scheduleWithFixedDelay(
                        outputRunnable,
                        period,
                        period,
                        TimeUnit.MILLISECONDS);

            } else {
                // Clearing the field means the next reschedule has no stale future to cancel.
                outputTask = null;
            }
        }
    }

    /**
     * Reschedules the reset of statistics to the new period.
     *
     * @param period The new period, 0 or less indicates off.
     */
    private void rescheduleReset(long period) {
        // Same cancel-and-replace scheme as rescheduleOutput, but each run calls reset.
        final Runnable outputRunnable = new Runnable() {

            @Override
            public void run() {
                reset();
            }
        };

        synchronized (this) {
            final ScheduledFuture<?> oldTask = resetTask;
            if (oldTask != null) {
                oldTask.cancel(false);
            }

            if (period > 0) {
                resetTask = backgroundThreadPool.scheduleWithFixedDelay(
                        outputRunnable,
                        period,
                        period,
                        TimeUnit.MILLISECONDS);

            } else {
                resetTask = null;
            }
        }
    }

    /**
     * A client has been added.
     *
     * @param clientConnectionType the connection type of the client to add.
     *
     */
    @Override
    public void addClient(ConnectionType clientConnectionType) {

        // The loop below raises the peak with compare-and-set and retries only while this thread's
        // value is still above the stored peak. For example, with a peak of 5, threads holding 6
        // and 7 may race, but the loop stops once the stored value is 7 or more, so the peak never
        // drops.
        int concurrent = concurrentClientCount.incrementAndGet();

        int max;
        do {
            max = maximumConcurrentClientCount.get();
        }
        while (concurrent > max
                &&
                !maximumConcurrentClientCount.compareAndSet(max, concurrent));

        theDailyClientCount.incrementAndGet();

        // The enabled flag is checked on every call, so per type counts are kept only while client
        // statistics are enabled; the other counters are always updated.
        if (configuration.isEnabled()) {
            countsByConnection.get(clientConnectionType).incrementAndGet();
        }
    }

    /**
     * A client has been removed.
     *
     */
    @Override
    public void removeClient() {
        // Decrements with compare-and-set but stops at zero, so a removal with no clients counted
        // leaves 0 rather than -1; the peak is not lowered here.
        int original;
        do {
            original = concurrentClientCount.get();
        } while (
                original != 0
                &&
                !concurrentClientCount.compareAndSet(original, original - 1));
    }

    /**
     * Reset the max concurrent count to the current count and clear the
     * per connection type counts.
     */
    private void reset() {
        // The peak becomes the current count, not zero, so it still covers clients that are
        // connected; for example, 3 connected with a peak of 10 gives a new peak of 3. The daily
        // count is not touched.
        maximumConcurrentClientCount.set(concurrentClientCount.get());
        for (AtomicLong v : countsByConnection.values()) {
            v.set(0);
        }
    }

    /**
     * Reads the outer counters live on each call, so its getters reflect the latest values and
     * take no snapshot.
     */
    private class MBean implements Manageable, ClientConnectionStatisticsMXBean {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getManagementName() {
            return "Client Stats";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getManagementType() {
            return "Stats";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMaximumConcurrentClientCount() {
            return maximumConcurrentClientCount.get();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getMaximumDailyClientCount() {
            // Returns the count of additions since the daily task last cleared it, the same value
            // that task writes to the file.
            return theDailyClientCount.get();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getClientOutputFrequency() {
            return configuration.getOutputFrequency();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setClientOutputFrequency(long period) {
            try {
                // The config is updated first; if it throws ConfigException the task is not
                // rescheduled and the old schedule stays in place.
                configuration.setOutputFrequency(period);
                rescheduleOutput(period);
            } catch (ConfigException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unable to set Client Output frequency", ex);
                }
            }
        }

        @Override
        public Map<String, Long> getConnectionCounts() {
            // A TreeMap sorts entries by display name, so the summary lists types in a stable
            // order; the values are copied out of the atomic counters.
            final Map<String, Long> result = new TreeMap<>();
            for (final Map.Entry<ConnectionType, AtomicLong> entry : countsByConnection.entrySet()) {
                result.put(entry.getKey().getDisplayName(), entry.getValue().get());
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getClientResetFrequency() {
            return configuration.getResetFrequency();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setClientResetFrequency(long period) {
            try {
                // As with the output frequency, a ConfigException leaves the existing reset task
                // running unchanged.
                configuration.setResetFrequency(period);
                rescheduleReset(period);
            } catch (ConfigException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unable to set Client reset frequency", ex);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getConcurrentClientCount() {
            return concurrentClientCount.get();
        }

        @SuppressWarnings("boxing")
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(100);
            // Produces text such as Concurrent Client Count=2,Max Concurrent Client Count=5,Max
            // Daily Clients=9, followed by the type counts in the map's own braces form.
            sb.append("Concurrent Client Count=").append(Integer.toString(getConcurrentClientCount()))
                    .append(",Max Concurrent Client Count=").append(Integer.toString(getMaximumConcurrentClientCount()))
                    .append(",Max Daily Clients=").append(Integer.toString(getMaximumDailyClientCount()))
                    .append(',').append(getConnectionCounts());
            return sb.toString();
        }

    }
}
