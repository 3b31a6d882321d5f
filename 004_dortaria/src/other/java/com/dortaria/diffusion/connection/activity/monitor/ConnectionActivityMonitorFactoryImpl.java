package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The factory for {@link ConnectionActivityMonitor}s.
 * <P>
 * The system property 'diffusion.activity.monitor.timeout.factor' can be used
 * to set a different timeout factor (defaults to 2.0). The defined system
 * ping period is multiplied by this factor when calculating the timeout.
 *
 */
@ThreadSafe
public final class ConnectionActivityMonitorFactoryImpl implements ConnectionActivityMonitorFactory {

    private static final double MONITOR_TIMEOUT_FACTOR = Double.parseDouble(
        System.getProperty("diffusion.activity.monitor.timeout.factor", "2.0"));

    private static final Logger LOG = I18nLogger.getLogger(ConnectionActivityMonitorFactoryImpl.class);

    private final CommonThreadPools commonThreadPools;

    static {
        if (MONITOR_TIMEOUT_FACTOR < 1.0d) {
            throw new IllegalStateException(
                "The diffusion.activity.monitor.timeout.factor system property must be greater than 1");
        }
    }

    /**
     * Constructor.
     *
     * @param commonThreadPools for tasks
     */
    public ConnectionActivityMonitorFactoryImpl(CommonThreadPools commonThreadPools) {
        this.commonThreadPools = commonThreadPools;
    }

    @Override
    public ConnectionActivityMonitor create(OutboundConnection outboundConnection) {
        long systemPingPeriod = outboundConnection.getResponse().getSystemPingPeriod();
        assert (systemPingPeriod > 0) : "Only connections with a system ping should be monitored";
        
        final long pingTimeout = (long) (systemPingPeriod * MONITOR_TIMEOUT_FACTOR);
        final Runnable idleTask = new DisconnectTask(outboundConnection);
        final ConnectionActivityMonitorImpl connectionActivityMonitor = new ConnectionActivityMonitorImpl(pingTimeout, idleTask);
        
        return connectionActivityMonitor;
    }

    /**
     * An implementation of {@link ConnectionActivityMonitor} that detects idle connections.
     *
     */
    @ThreadSafe
    private final class ConnectionActivityMonitorImpl implements ConnectionActivityMonitor {

        private final long pingTimeout;
        private final Runnable idleTask;

        @GuardedBy("this")
        private Future<?> currentTask;

        /**
         * Constructor.
         *
         * @param pingTimeout
         * @param idleTask
         */
        private ConnectionActivityMonitorImpl(long pingTimeout, Runnable idleTask) {
            this.pingTimeout = pingTimeout;
            this.idleTask = idleTask;
            currentTask = commonThreadPools.getBackgroundThreadPool().schedule(idleTask, pingTimeout, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onSystemPing() {
            // must synchronize onSystemPing and shutdown including schedule
            synchronized (this) {
                if (currentTask != null) {
                    currentTask.cancel(false);
                    // Reschedule the task
                    currentTask = commonThreadPools.getBackgroundThreadPool()
                        .schedule(idleTask, pingTimeout, TimeUnit.MILLISECONDS);
                }
            }
        }

        @Override
        public void shutdown() {
            // must synchronize shutdown and onSystemPing including schedule
            synchronized (this) {
                currentTask.cancel(false);
                currentTask = null;
            }
        }
    }

    /**
     * The {@link OutboundConnection} under monitoring has been idle for too long.
     *
     */
    @ThreadSafe
    private static final class DisconnectTask implements Runnable {
        private final OutboundConnection outboundConnection;

        /**
         * Constructor.
         *
         * @param outboundConnection
         */
        private DisconnectTask(OutboundConnection outboundConnection) {
            this.outboundConnection = outboundConnection;
        }

        @Override
        public void run() {
            LOG.info("IDLE_CONNECTION_CLOSE", outboundConnection);
            outboundConnection.failConnection(MessageChannelClosedReason.IDLE_CONNECTION, null);
        }
    }
}
