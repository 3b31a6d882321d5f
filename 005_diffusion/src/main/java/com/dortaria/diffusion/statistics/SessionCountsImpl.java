/*
 * Keeps live, peak and per-connection-type session counts, updated by addClient and removeClient
 * and read through the nested MBean for JMX and for the periodic log line. Totals use LongAdder
 * and peaks use AtomicInteger with a compare-and-set loop, so no locks are taken. Two reset cycles
 * act on shared state: reset restarts the overall peak, and dailyStats then resetDaily close one
 * day's line. dailyStats must run first, since resetDaily subtracts the count it recorded.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.config.ClientStatisticsConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.manifest.ProductManifest;
import org.picocontainer.Startable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link SessionCounts}
 */
@ThreadSafe
public final class SessionCountsImpl implements SessionCounts {

    private static final Logger LOG = I18nLogger.getLogger(SessionCountsImpl.class);
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ClientStatisticsConfig configuration;
    private final String releaseString;
    private final LongAdder sessions = new LongAdder();
    /**
     * Counts every addClient since the last daily reset; removeClient never lowers it, so it
     * totals sessions opened rather than tracking a concurrent level.
     */
    private final LongAdder cumulativeSessionsToday = new LongAdder();
    private final AtomicInteger peakSessions = new AtomicInteger(0);
    private final AtomicInteger peakSessionsToday = new AtomicInteger(0);
    /**
     * Snapshot of cumulativeSessionsToday taken by dailyStats; resetDaily subtracts exactly this,
     * so sessions added between the two calls stay counted for the next day.
     */
    private volatile long loggedSessionsToday;
    private final Map<InternalConnectionType, LongAdder> sessionsByConnection;

    /**
     * Constructor.
     *
     * @param statisticsConfig the client statistics configuration
     * @param productManifest the product manifest
     */
    public SessionCountsImpl(ClientStatisticsConfig statisticsConfig, ProductManifest productManifest) {
        configuration = statisticsConfig;
        this.releaseString = productManifest.getReleaseString();
        // One counter per connection type is built up front, so get finds a counter for every enum
        // constant and the map never changes under concurrency; the unmodifiable wrapper blocks
        // adding or removing entries.
        sessionsByConnection =
            Collections.unmodifiableMap(
                    Arrays.stream(InternalConnectionType.values()).collect(Collectors.toMap(Function.identity(), k -> new LongAdder()))
            );

    }

    @Override
    public void addClient(final InternalConnectionType connectionType) {
        sessions.increment();
        // Reads the live total, which now includes this session, to feed both peaks.
        int current = sessions.intValue();
        setMax(peakSessions, current);
        setMax(peakSessionsToday, current);
        cumulativeSessionsToday.increment();
        sessionsByConnection.get(connectionType).increment();
    }

    /**
     * Raises existing to newValue only if newValue is larger, retrying when another thread changes
     * it between get and compareAndSet. Example: existing 5, newValue 7 sets 7; if another thread
     * set 8 first, the CAS fails, the reread gives 8 and the loop stops.
     */
    private static void setMax(AtomicInteger existing, int newValue) {
        int max;
        do {
            max = existing.get();
        } while (newValue > max && !existing.compareAndSet(max, newValue));
    }


    @Override
    public void removeClient(final InternalConnectionType connectionType) {
        // Only the live and per-type counts drop; the peaks and the cumulative daily count keep
        // their values.
        sessions.decrement();
        sessionsByConnection.get(connectionType).decrement();
    }

    @Override
    public boolean hasRemoteServerSession() {
        // True when any of the five server-side connection types, WebSocket or HTTP, has at least
        // one live session.
        return sessionsByConnection.get(InternalConnectionType.WEBSOCKET_SERVER_CLIENT).longValue() > 0 ||
            sessionsByConnection.get(InternalConnectionType.WEBSOCKET_REVERSE_CLIENT).longValue() > 0 ||
            sessionsByConnection.get(InternalConnectionType.WEBSOCKET_FANOUT_CLIENT).longValue() > 0 ||
            sessionsByConnection.get(InternalConnectionType.HTTP_SERVER_CLIENT).longValue() > 0 ||
            sessionsByConnection.get(InternalConnectionType.HTTP_FANOUT_CLIENT).longValue() > 0;
    }

    /**
     * Run by the periodic reset task: a peak of 40 with 12 sessions open becomes 12 and rises
     * again only through addClient.
     */
    void reset() {
        peakSessions.set(sessions.intValue());
    }

    void resetDaily() {
        // The sessions counted in the daily line are taken off the cumulative count, so sessions
        // added since then count for the new day; the daily peak restarts from the live count. This
        // runs after the daily line is written, so that line holds the day that ended.
        cumulativeSessionsToday.add(-loggedSessionsToday);
        loggedSessionsToday = 0;
        peakSessionsToday.set(sessions.intValue());
    }

    String dailyStats() {
        // Records the count being written so resetDaily takes off exactly it. The line holds local
        // date-time, release string, sessions opened today and daily peak, tab-separated and ended
        // by CRLF.
        loggedSessionsToday = cumulativeSessionsToday.longValue();
        return DATE_TIME_FORMATTER.format(LocalDateTime.now()) + "\t" +
               releaseString + "\t" +
               loggedSessionsToday + "\t" +
               peakSessionsToday.get() + "\r\n";
    }

    /**
     * Bean for exposing client connection statistics over JMX.
     */
    public static final class MBean implements ClientConnectionStatisticsMXBean, Startable {
        private final SessionCountsService service;
        private final SessionCountsImpl sessionCounts;
        private final ClientStatisticsConfig config;

        /**
         * Constructor.
         */
        public MBean(
                final SessionCountsService service,
                final SessionCountsImpl sessionCounts,
                final ClientStatisticsConfig config) {
            this.service = service;
            this.sessionCounts = sessionCounts;
            this.config = config;
        }

        @Override
        public int getMaximumConcurrentClientCount() {
            return sessionCounts.peakSessions.get();
        }

        @Override
        public int getMaximumDailyClientCount() {
            // Returns the cumulative sessions opened since the last daily reset, not a concurrent
            // peak, narrowed to int.
            return sessionCounts.cumulativeSessionsToday.intValue();
        }

        @Override
        public long getClientOutputFrequency() {
            return sessionCounts.configuration.getOutputFrequency();
        }

        @Override
        public void setClientOutputFrequency(final long period) {
            // The configuration is updated first; if it throws ConfigException, rescheduling is
            // skipped and the JMX caller gets IllegalArgumentException with the same message.
            try {
                sessionCounts.configuration.setOutputFrequency(period);
                service.rescheduleOutput(period, this);
            }
            catch (ConfigException ex) {
                LOG.debug("Unable to configure output frequency", ex);
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        @Override
        public Map<String, Long> getConnectionCounts() {
            // A TreeMap keyed by display name gives alphabetical order; each counter is read
            // separately, so the map is not one atomic snapshot.
            Map<String, Long> result = new TreeMap<>();
            for (Map.Entry<InternalConnectionType, LongAdder> entry : sessionCounts.sessionsByConnection.entrySet()) {
                result.put(entry.getKey().getDisplayName(), entry.getValue().longValue());
            }
            return result;
        }

        @Override
        public long getClientResetFrequency() {
            return sessionCounts.configuration.getResetFrequency();
        }

        @Override
        public void setClientResetFrequency(final long period) {
            try {
                // As with output frequency, a rejected value leaves the current reset schedule in
                // place.
                sessionCounts.configuration.setResetFrequency(period);
                service.rescheduleReset(period);
            }
            catch (ConfigException ex) {
                LOG.debug("Unable to configure reset frequency", ex);
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        @Override
        public int getConcurrentClientCount() {
            return sessionCounts.sessions.intValue();
        }

        @Override
        public String toString() {
            // This string is what the periodic output task logs, since rescheduleOutput is passed
            // this bean as the log argument.
            StringBuilder sb = new StringBuilder(100);
            sb.append("Concurrent Client Count=")
                .append(getConcurrentClientCount())
                .append(",Max Concurrent Client Count=")
                .append(getMaximumConcurrentClientCount())
                .append(",Max Daily Clients=")
                .append(getMaximumDailyClientCount())
                .append(',')
                .append(getConnectionCounts());
            return sb.toString();
        }

        @Override
        public void start() {
            // Both schedules start from the configured frequencies; a non-positive value leaves
            // that task unscheduled.
            service.rescheduleOutput(config.getOutputFrequency(), this);
            service.rescheduleReset(config.getResetFrequency());
        }

        @Override
        public void stop() {
            // NOOP
        }
    }
}
