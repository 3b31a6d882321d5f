package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Component responsible for scheduling pings on clients associated with the same connector. To allow concurrent
 * processing while still synchronising some tasks, each of which involves the entire collection of clients,
 * clientSessions are separated in several categories depending on the modulus of their id. Each task processes a
 * single category, so that all clientSessions get processed across the tasks.
 *
 * NB The scheduling isn't done at a set rate and the period of processing each category is also not fixed.
 */
@ThreadSafe
public final class PingScheduler {

    private static final Logger LOG = I18nLogger.getLogger(PingScheduler.class);
    /**
     * Read once per JVM. Defaults to 128 groups.
     */
    private static final int
        NUMBER_OF_GROUPS =
        ConfigurationUtils.getIntegerSystemProperty("diffusion.ping.groups.size", 128);
    private final long frequency;
    private final String connectorName;
    private final ScheduledExecutorService backgroundThreadPool;
    private final int numberOfGroups;
    @GuardedBy("pingFutures") private final List<ScheduledFuture<?>> pingFutures = new ArrayList<>();

    /**
     * Constructs an instance with specified scheduling and ping parameters.
     */
    public PingScheduler(
        ScheduledExecutorService backgroundThreadPool,
        long frequency,
        String connectorName) {
        this(backgroundThreadPool, frequency, connectorName, NUMBER_OF_GROUPS);
    }

    PingScheduler(
        ScheduledExecutorService backgroundThreadPool,
        long frequency,
        String connectorName,
        int numberOfGroups) {
        this.backgroundThreadPool = backgroundThreadPool;
        this.frequency = frequency;
        this.connectorName = connectorName;
        this.numberOfGroups = numberOfGroups;
    }

    /**
     * Schedule ping on client sessions.
     */
    public void schedule(final ClientSessions clientSessions) {
        // Cancelling first means a repeated call replaces the existing tasks instead of adding
        // more.
        cancel();
        // A frequency of zero or less disables pings.
        if (frequency > 0) {
            // Start times are spread across one period. With 1000 ms and 128 groups the delta is
            // 7.8125, so group 1 starts at 7 ms and group 127 at 992 ms.
            final double schedulingDelta = ((double) frequency) / ((double) numberOfGroups);
            synchronized (pingFutures) {
                for (int g = 0; g < numberOfGroups; g++) {
                    // With a fixed delay, each group's next run is one frequency after its
                    // previous run ends, so periods stretch with the work done.
                    pingFutures.add(
                        backgroundThreadPool.scheduleWithFixedDelay(
                            new ClientSessionsPingTask(clientSessions, connectorName, g),
                            (long) (g * schedulingDelta),
                            frequency,
                            TimeUnit.MILLISECONDS));
                }
            }
            LOG.info("COMMS_CONNECTOR_PING_SET", connectorName, frequency);
        }
        else {
            LOG.info("COMMS_CONNECTOR_PING_NOT_SET", connectorName);
        }
    }

    /**
     * Cancel scheduled pings if any.
     */
    public void cancel() {
        synchronized (pingFutures) {
            for (ScheduledFuture<?> future : pingFutures) {
                // A run in progress is interrupted.
                future.cancel(true);
            }
            pingFutures.clear();
        }
    }

    /**
     * Check connectivity with the clients sessions which are in the same group.
     */
    @Immutable
    private final class ClientSessionsPingTask implements Runnable {

        private final String connectorName;
        private final ClientSessions clientSessions;
        private final int groupIndex;

        ClientSessionsPingTask(ClientSessions clientSessions, String connectorName, int groupIndex) {
            this.clientSessions = clientSessions;
            this.connectorName = connectorName;
            this.groupIndex = groupIndex;
        }

        /**
         * Every run scans all sessions but checks only those in its own group on this connector.
         */
        @Override
        public void run() {
            for (final InternalClient client : clientSessions.getInternalClients()) {
                final long clientId = client.getSessionId().getValue();
                // For example, session id 300 with 128 groups falls in group 44.
                if ((clientId % numberOfGroups) == groupIndex &&
                    client.getConnectorName().equals(connectorName)) {
                    client.checkConnection();
                }
            }
        }
    }
}
