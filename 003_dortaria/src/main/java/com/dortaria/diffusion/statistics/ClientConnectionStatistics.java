/*
 * Counts client connections, current and peak concurrent clients and per-connection-type totals,
 * and exposes them as a management bean. The constructor registers the bean and schedules this
 * object, whose run() appends one line to a ConnectionCount file. If client statistics are
 * enabled, it also starts a periodic log-output task and an optional reset task. addClient and
 * removeClient move the counters, and reset() sets the peak back to the current count and clears
 * the per-type totals. Atomics and a concurrent map hold all counters, so updates may come from
 * several threads.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeImpl;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypes;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ScheduledTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.clients.manager.LogOutputTask;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.properties.InternalProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages client connection statistics
 */
public class ClientConnectionStatistics implements ScheduledTask, Manageable, ClientConnectionStatisticsMXBean {
    private static final Logger LOG =
        LoggerFactory.getLogger(ClientConnectionStatistics.class);

    /**
     * Peak concurrent count. Only addClient's compare-and-set loop raises it, and only reset()
     * lowers it, setting it to the current count.
     */
    private final AtomicInteger theMaximumConcurrentClientCount = new AtomicInteger(0);
    private final AtomicInteger theConcurrentClientCount = new AtomicInteger(0);
    /**
     * Connections added since the last run(). run() subtracts the amount it logged instead of
     * zeroing, so clients added while the line is being written are kept for the next line.
     */
    private final AtomicInteger theDailyClientCount = new AtomicInteger(0);
    /**
     * Filled only while client statistics are enabled at the moment addClient runs. reset()
     * empties it.
     */
    private final ConcurrentHashMap<Integer, AtomicLong> theConnectionCounts =
        new ConcurrentHashMap<Integer, AtomicLong>(); // keyed by connection type id

    /**
     * Kept so stopStatistics can cancel the tasks. Each stays null until startStatistics schedules
     * it, and the reset task stays null when the reset frequency is zero or less.
     */
    private ScheduledFuture<?> theResetTask;
    private ScheduledFuture<?> theOutputTask;

    private final StatisticsConfig theStatsConfig = ConfigManager.getServerConfig().getStatistics();
    private final ClientStatisticsConfig theClientStatsConfig = theStatsConfig.getClientStatistics();

    /**
     * Construct the statistics object
     */
    public ClientConnectionStatistics() {
        // If registration or scheduling throws APIException, the later steps are skipped and only
        // a warning is logged, so the statistics tasks are not started.
        try {
            ManagementService.registerAnnotated(this, ClientConnectionStatisticsMXBean.class);
            ThreadService.schedule(this);

            if (theClientStatsConfig.isEnabled()) {
                startStatistics();
            }
        } catch (APIException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("STATISTICS_CLIENT_SCHEDULE_FAILURE"));
            }
        }
    }

    /**
     * Start the statistics tasks.
     */
    public void startStatistics() {
        try {
            long outputFrequency = theClientStatsConfig.getOutputFrequency();
            // The initial delay and the period are both outputFrequency, so the first output comes
            // one full period after start.
            theOutputTask = ThreadService.schedule(
                new LogOutputTask(this),
                outputFrequency,
                outputFrequency,
                TimeUnit.MILLISECONDS,
                false);

            long resetFrequency = theClientStatsConfig.getResetFrequency();
            // A reset frequency of zero or less schedules no reset, so the peak and per-type
            // totals keep growing until something else calls reset.
            if (resetFrequency > 0) {
                theResetTask = ThreadService.schedule(
                    new RunnableTask() {
                        @Override
                        public void run() {
                            reset();
                        }
                    },
                    resetFrequency,
                    resetFrequency,
                    TimeUnit.MILLISECONDS,
                    false);
            }
        } catch (APIException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("STATISTICS_CLIENT_START_FAILURE"), ex);
            }
        }
    }

    /**
     * Stop the statistics tasks.
     */
    public void stopStatistics() {
        // The fields are not cleared, so a later startStatistics simply replaces the handles.
        if (theOutputTask != null) {
            theOutputTask.cancel(true);
        }
        if (theResetTask != null) {
            theResetTask.cancel(true);
        }
    }

    /**
     * Record when a new client is added
     */
    public void addClient(Client client) {
        theConcurrentClientCount.incrementAndGet();
        theDailyClientCount.incrementAndGet();

        // The loop retries until the peak is at least this thread's count or its compare-and-set
        // wins. Example: the peak is 5 and two threads see 6 and 7. The thread with 6 stops once
        // it reads a peak of 7, so the higher value always survives.
        int current = theConcurrentClientCount.get();
        int peak = theMaximumConcurrentClientCount.get();
        while (current > peak && !theMaximumConcurrentClientCount.compareAndSet(peak, current)) {
            peak = theMaximumConcurrentClientCount.get();
        }

        if (theClientStatsConfig.isEnabled()) {
            ConnectionTypeImpl connectionType = (ConnectionTypeImpl) client.getConnectionType();
            Integer id = connectionType.getId();

            AtomicLong count;
            // get() first avoids creating an AtomicLong when the type is already present.
            // putIfAbsent returns null when our new AtomicLong(1) was stored, which already counts
            // this client. Otherwise it returns the counter another thread inserted, and that
            // counter is incremented instead.
            if (null != (count = theConnectionCounts.get(id))) {
                count.incrementAndGet();
            } else if (null != (count = theConnectionCounts.putIfAbsent(id, new AtomicLong(1)))) {
                count.incrementAndGet();
            }
        }
    }

    /**
     * Record when a client is removed
     */
    public void removeClient(Client client) {
        // Keeps the concurrent count from going below zero when removals outnumber additions. The
        // daily and per-type counts are never decremented here.
        if (theConcurrentClientCount.get() > 0) {
            theConcurrentClientCount.decrementAndGet();
        }
    }

    private void reset() {
        // The peak restarts from the number of clients connected now, not zero, so it never reads
        // lower than the current count.
        theMaximumConcurrentClientCount.set(theConcurrentClientCount.get());
        theConnectionCounts.clear();
    }

    @Override
    public int getMaximumConcurrentClientCount() {
        return theMaximumConcurrentClientCount.get();
    }

    @Override
    public int getConcurrentClientCount() {
        return theConcurrentClientCount.get();
    }

    @Override
    public int getMaximumDailyClientCount() {
        return theDailyClientCount.get();
    }

    @Override
    public String getFrequency() {
        return "1 0 * * *";
    }

    @Override
    public String getName() {
        return "Client Statistics";
    }

    /**
     * Appends one CRLF-terminated, tab-separated line: timestamp, release, daily count, peak
     * concurrent count. Afterwards the logged connections are taken off the daily count, even if
     * the write failed.
     */
    @Override
    public void run() {
        StringBuilder builder = new StringBuilder(100);

        builder.append(Utils.formatDateTime(System.currentTimeMillis()));
        builder.append("\t");
        builder.append(InternalProperties.getReleaseString());
        builder.append("\t");
        // Read once so the value written and the value later subtracted are the same. Example: 10
        // are logged, 2 arrive during the write, and 2 remain afterwards.
        int dailyCount = theDailyClientCount.get();
        builder.append(dailyCount);
        builder.append("\t");
        builder.append(theMaximumConcurrentClientCount.get());
        builder.append("\r\n");

        // save the new entry to the conn log file.
        OutputStreamWriter writer = null;

        String logDirectory = ConfigManager.getConfig().getLogging().getDefaultLogDirectory();
        // The file is opened in append mode, so each run adds one line and an existing file is not
        // truncated.
        File statFile = new File(logDirectory, "ConnectionCount");

        try {
            // create a write stream (ready to append)
            writer = new OutputStreamWriter(new FileOutputStream(statFile, true), "UTF-8");

            // append the new entry
            writer.append(builder.toString());
            writer.flush();
        } catch (IOException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("STATISTICS_FILE_UPDATE_FAILURE"), statFile, ex);
            }
        } finally {
            IOUtils.close(writer);
        }

        // remove the logged connections from the daily count
        theDailyClientCount.addAndGet(-dailyCount);
    }

    @Override
    public Map<String, Long> getConnectionCounts() {
        // Type ids become display names in a TreeMap, so the result is sorted by name. If two ids
        // share a display name, the later entry overwrites the earlier one.
        ConnectionTypes types = DiffusionVM.INSTANCE.getConnectionTypes();
        Map<String, Long> result = new TreeMap<String, Long>();

        for (Map.Entry<Integer, AtomicLong> entry : theConnectionCounts.entrySet()) {
            result.put(
                types.getById(entry.getKey()).getDisplayName(),
                entry.getValue().get());
        }

        return result;
    }

    @Override
    public String getManagementName() {
        return "Client Stats";
    }

    @Override
    public String getManagementType() {
        return "Stats";
    }

    @Override
    public long getClientOutputFrequency() {
        return theClientStatsConfig.getOutputFrequency();
    }

    @Override
    public void setClientOutputFrequency(long frequency) {
        // Any exception is swallowed, so the management caller sees no error. Running tasks are
        // not rescheduled here, so the output frequency is read again only when startStatistics
        // runs.
        try {
            theClientStatsConfig.setOutputFrequency(frequency);
        } catch (Exception ex) {
            return;
        }
    }

    @Override
    public long getClientResetFrequency() {
        return theClientStatsConfig.getResetFrequency();
    }

    @Override
    public void setClientResetFrequency(long frequency) {
        // Only ConfigException is swallowed, and any other exception reaches the caller. As with
        // the output frequency, an already scheduled reset task keeps its old period.
        try {
            theClientStatsConfig.setResetFrequency(frequency);
        } catch (ConfigException ex) {
            return;
        }
    }
}
