/*
 * Exposes one multiplexer to management as an MBean, reporting its name and client count and
 * turning processing latencies over a configured threshold into warnings. When a reported latency
 * exceeds the threshold on a server VM, it asks the owning manager to log a warning, notifies
 * server event listeners if any are registered, and broadcasts a JMX notification describing the
 * latency.
 */
package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.ServerEventManagerImpl;
import com.dortaria.diffusion.publisher.events.MultiplexerLatencyEvent;

import javax.management.MBeanNotificationInfo;
import javax.management.NotificationBroadcasterSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link MultiplexerMBean} interface.
 */
public class MultiplexerMBeanImpl extends NotificationBroadcasterSupport
    implements MultiplexerMBean, MultiplexerLatencyReporter, Manageable {

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerMBeanImpl.class);

    private final MultiplexerManagerImpl multiplexerManager;

    private final Multiplexer mxer;

    /**
     * Threshold in milliseconds; only latencies strictly greater than it trigger warnings, so a
     * latency equal to it does not.
     */
    private final long latencyWarningTime;

    /**
     * @param multiplexerManager
     *        the manager owning the multiplexer.
     * @param mxer
     *        the multiplexer.
     * @param latencyWarningTime
     *        time in milliseconds to trigger latency warnings.
     */
    public MultiplexerMBeanImpl(
            final MultiplexerManagerImpl multiplexerManager, final Multiplexer mxer, final long latencyWarningTime) {
        this.multiplexerManager = multiplexerManager;
        this.mxer = mxer;
        this.latencyWarningTime = latencyWarningTime;
    }

    @Override
    public String getName() {
        return mxer.getName();
    }

    @Override
    public int getNumberOfClients() {
        return mxer.getNumberOfClients();
    }

    @Override
    public long getLatencyWarningTime() {
        return this.latencyWarningTime;
    }

    @Override
    public void reportProcessingLatency(final long processingLatency) {
        // Fire a latency warning if we exceed our time limit
        // and the VM is a server VM
        if (processingLatency > latencyWarningTime && DiffusionVM.INSTANCE.isServerVM()) {
            // The manager throttles its log output, so this may log nothing; the event and JMX
            // notification below are still sent on every breach.
            multiplexerManager.issueLatencyWarning(getName(), processingLatency);

            ServerEventManager serverEventManager = ServerEventManagerImpl.INSTANCE;

            // Skips building the event when no listener would receive it.
            if (serverEventManager.hasServerNotificationListeners()) {
                serverEventManager.notify(new MultiplexerLatencyEvent(this, processingLatency));
            }

            sendNotification(
                    new MultiplexerLatencyNotification(mxer, processingLatency, latencyWarningTime));

        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("{} process time..{}", this, processingLatency);
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        // Declares the single notification type this bean advertises to JMX clients.
        String[] types = new String[] {"latency.warning"};

        String name = MultiplexerLatencyNotification.class.getName();
        String description = "Multiplexer latency notifications";

        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);

        return new MBeanNotificationInfo[] {info};
    }

    @Override
    public String getManagementType() {
        return multiplexerManager.getManagementType();
    }

    @Override
    public String getManagementName() {
        // Uses the multiplexer's name, within the manager's shared management type.
        return getName();
    }

}
