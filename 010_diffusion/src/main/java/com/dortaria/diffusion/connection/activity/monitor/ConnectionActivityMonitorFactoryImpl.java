/*
 * Closes an outbound connection when no system ping has arrived within a timeout scaled from that
 * connection's ping period. The scale factor is read once from a system property when the class
 * loads and is checked there. create computes the timeout and passes it to a monitor along with a
 * disconnect task for the connection, and the monitor schedules that task on the shared background
 * pool straight away. Each onSystemPing cancels the pending task and schedules a fresh one.
 * shutdown cancels it and clears the reference, after which pings schedule nothing.
 */
package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Simple implementation of {@link ConnectionActivityMonitorFactory}.
 */
@ThreadSafe
public final class ConnectionActivityMonitorFactoryImpl implements ConnectionActivityMonitorFactory {

    private static final Logger LOG = I18nLogger.getLogger(ConnectionActivityMonitorFactoryImpl.class);

    /**
     * Defaults to 2 when the property is unset, so by default the timeout is twice the ping
     * period.
     */
    private static final double MONITOR_TIMEOUT_FACTOR = ConfigurationUtils.getDoubleSystemProperty(
        MONITOR_TIMEOUT_FACTOR_PROPERTY,
        2);

    static {
        // Sanity check that the factor is greater or equal to one
        if (MONITOR_TIMEOUT_FACTOR < 1) {
            // Throwing in the static initialiser fails class loading, so the factory cannot be
            // used at all with a factor below 1.
            throw new IllegalStateException(
                "The " +
                MONITOR_TIMEOUT_FACTOR_PROPERTY +
                " system property must be greater than 1");
        }
    }

    private final CommonThreadPools commonThreadPools;

    /**
     * Constructor.
     *
     * @param commonThreadPools the thread pools to run scheduled tasks
     */
    public ConnectionActivityMonitorFactoryImpl(CommonThreadPools commonThreadPools) {
        this.commonThreadPools = commonThreadPools;
    }

    @Override
    public ConnectionActivityMonitor create(OutboundConnection outboundConnection) {
        final long systemPingPeriod = outboundConnection.getResponse().getSystemPingPeriod();
        assert systemPingPeriod > 0 : "Only connections with a system ping should be monitored";

        // The product is truncated to whole milliseconds: a 30,000 ms period with factor 2 gives
        // 60,000, and a 333 ms period with factor 1.5 gives 499.
        final long pingTimeout = (long) (systemPingPeriod * MONITOR_TIMEOUT_FACTOR)  ;
        final DisconnectTask idleTask = new DisconnectTask(outboundConnection);

        return new ConnectionActivityMonitorImpl(pingTimeout, idleTask);
    }

    /**
     * Implementation of the {@link ConnectionActivityMonitor}.
     *
     * Each event must cancel the current disconnect task and schedule a new one after a ping timeout.
     */
    @ThreadSafe
    private final class ConnectionActivityMonitorImpl implements ConnectionActivityMonitor {

        private final long pingTimeout;
        private final DisconnectTask idleTask;

        @GuardedBy("this")
        private Future<?> currentTask;

        private ConnectionActivityMonitorImpl(long pingTimeout, DisconnectTask idleTask) {
            this.pingTimeout = pingTimeout;
            this.idleTask = idleTask;

            // Scheduled at construction so that a connection which never sends a ping is still
            // closed after one timeout.
            currentTask = commonThreadPools
                .getBackgroundThreadPool()
                .schedule(
                    idleTask,
                    pingTimeout,
                    TimeUnit.MILLISECONDS);

            LOG.debug("Connection activity monitor for {} was created", idleTask.outboundConnection);
        }

        @Override
        public void onSystemPing() {
            synchronized (this) {
                // A null task means shutdown has run, so the ping must not start a new timer.
                if (currentTask != null) {
                    // cancel(false) leaves an already running disconnect uninterrupted.
                    currentTask.cancel(false);

                    currentTask = commonThreadPools
                        .getBackgroundThreadPool()
                        .schedule(
                            idleTask,
                            pingTimeout,
                            TimeUnit.MILLISECONDS);
                }
            }
        }

        @Override
        public void shutdown() {
            synchronized (this) {
                currentTask.cancel(false);
                LOG.debug("Connection activity monitor for {} was shutdown", idleTask.outboundConnection);
                // Clearing the reference is what stops later pings from rescheduling.
                currentTask = null;
            }
        }

    }

    /**
     * A task to close a connection.
     */
    @ThreadSafe
    private static final class DisconnectTask implements Runnable {
        private final OutboundConnection outboundConnection;

        private DisconnectTask(OutboundConnection outboundConnection) {
            this.outboundConnection = outboundConnection;
        }

        @Override
        public void run() {
            LOG.warn("IDLE_CONNECTION_CLOSE", outboundConnection);
            outboundConnection.closeConnection(
                MessageChannelClosedReason.IDLE_CONNECTION,
                null);
        }
    }
}
