/*
 * Tracks which Hazelcast partitions this member owns as primary and asks the PartitionClaimer to
 * claim each one when it newly becomes local. Ownership changes arrive two ways: replica-index-0
 * migration events through the delegating listener, and a fixed-delay sweep over all partitions
 * that start() schedules. The sweep also catches changes the events did not report. A BitSet
 * guarded by this removes duplicate reports, so a partition is claimed once until ownership moves
 * away. The class also forwards peer generations from the shared topic, clears its owned set while
 * a cluster merge is in progress, and reclaims the merging partition logs once the merge
 * completes.
 */
package com.dortaria.diffusion.replication.partitions;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.PartitionService;
import com.hazelcast.partition.ReplicaMigrationEvent;
import com.hazelcast.topic.ITopic;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.Startable;

import java.util.BitSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches for migration changes in partitions between nodes.
 */
@ThreadSafe
public final class PartitionMigrationWatcher implements Startable {

    /**
     * PartitionClaimerImpl publishes to this same topic name.
     */
    static final String GENERATION_TOPIC = "df.hz.newgeneration";
    /**
     * Can be overridden by the system property. It is the delay in milliseconds between the end of
     * one sweep and the start of the next.
     */
    private static final long MONITOR_PERIOD
        = Long.getLong("partition.monitor.period.millis", 60_000L);

    private static final Logger LOG = LoggerFactory.getLogger(PartitionMigrationWatcher.class);

    /**
     * Bit n set means partition n was seen as locally owned and its claim was already requested.
     * It is sized from the partition count.
     */
    @GuardedBy("this")
    private final BitSet ownedPartitions;
    private final PartitionService partitionService;
    private final PartitionOwnershipListener generationListener;
    private final ITopic<PartitionGeneration> generationTopic;
    private final PartitionClaimer partitionClaimer;
    private final DelegatingMigrationListener delegatingMigrationListener;
    private final ScheduledExecutorService threadPool;
    @GuardedBy("this")
    private Future<?> process;

    /**
     * Create a {@link PartitionMigrationWatcher}.
     *
     * @param hazelcast the {@link HazelcastInstance}.
     * @param generationListener the {@link PartitionOwnershipListener}.
     * @param partitionClaimer the {@link PartitionClaimer}.
     * @param delegatingMigrationListener the {@link DelegatingMigrationListener}.
     * @param threadPools the {@link CommonThreadPools}.
     * @param partitionLogOperations the {@link PartitionLogOperations}.
     */
    public PartitionMigrationWatcher(
        HazelcastInstance hazelcast,
        PartitionOwnershipListener generationListener,
        PartitionClaimer partitionClaimer,
        DelegatingMigrationListener delegatingMigrationListener,
        CommonThreadPools threadPools,
        PartitionLogOperations partitionLogOperations) {

        this.partitionService = hazelcast.getPartitionService();
        this.generationListener = generationListener;
        this.generationTopic = hazelcast.getTopic(GENERATION_TOPIC);
        this.partitionClaimer = partitionClaimer;
        this.delegatingMigrationListener = delegatingMigrationListener;
        this.ownedPartitions = new BitSet(partitionService.getPartitions().size());
        this.threadPool = threadPools.getBackgroundThreadPool();
        hazelcast.getLifecycleService().addLifecycleListener(lifecycleEvent -> {
            LifecycleEvent.LifecycleState state = lifecycleEvent.getState();
            if (state == LifecycleEvent.LifecycleState.MERGING) {
                synchronized (this) {
                    // Clearing every bit makes the next sweep or migration event treat each
                    // locally owned partition as new, so it is claimed again after the merge.
                    ownedPartitions.clear();
                }
            } else if (state == LifecycleEvent.LifecycleState.MERGED) {
                // Reclaim the partitions once the merge has completed
                partitionLogOperations.reclaimAllMergingPartitionLogs();
            }
        });
    }

    @Override
    public void start() {
        // everyone hears the new generation topic
        generationTopic.addMessageListener(m -> generationListener.onPartitionClaimedByPeer(m.getMessageObject()));

        delegatingMigrationListener.setListener(new MigrationListenerImpl());
        synchronized (this) {
            // An initial delay of 0 runs the first sweep at once. The future is assigned under the
            // lock because stop reads it.
            process = threadPool.scheduleWithFixedDelay(this::checkPartitionOwners, 0L, MONITOR_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stop() {
        // If stop is called before start, process is still null and nothing is cancelled.
        if (process != null) {
            // Passing false lets a sweep that is already running finish.
            process.cancel(false);
        }
    }

    private void checkPartitionOwners() {
        // Every partition goes through onNewOwner, so bits are also cleared for partitions owned
        // elsewhere or not yet assigned.
        partitionService.getPartitions().forEach(partition ->
            onNewOwner(partition.getOwner(), partition.getPartitionId()));
    }

    private void onNewOwner(Member newOwner, int pid) {
        LOG.trace("onNewOwner " + pid + " " + newOwner);

        // A null owner, meaning the partition is unassigned, is treated as not local.
        if (newOwner != null && newOwner.localMember()) {
            // For example, if partition 7 is reported as local twice, the first report sets the
            // bit and claims. The second sees the bit and does nothing. If the partition later
            // moves away, the bit is cleared and a new local report claims it again.
            if (setOwned(pid)) {
                partitionClaimer.claimPartition(pid);
            }
        } else {
            setNotOwned(pid);
        }
    }

    /**
     * Test and set happen together under the lock, so a sweep and a migration event reporting at
     * the same moment cannot both trigger a claim.
     */
    private synchronized boolean setOwned(int pid) {
        if (!ownedPartitions.get(pid)) {
            ownedPartitions.set(pid);
            return true;
        }
        return false;
    }

    private synchronized void setNotOwned(int pid) {
        ownedPartitions.clear(pid);
    }

    private final class MigrationListenerImpl implements MigrationListener {
        @Override
        public void migrationStarted(MigrationState state) {
            LOG.trace("migrationStarted({})", state);
        }

        @Override
        public void migrationFinished(MigrationState state) {
            LOG.trace("migrationFinished({})", state);
        }

        @Override
        public void replicaMigrationCompleted(ReplicaMigrationEvent event) {
            LOG.trace("replicaMigrationCompleted({})", event);
            // Replica index 0 is the primary owner; migrations of backup replicas are ignored.
            if (event.getReplicaIndex() == 0) {
                onNewOwner(event.getDestination(), event.getPartitionId());
            }
        }

        @Override
        public void replicaMigrationFailed(ReplicaMigrationEvent event) {
            LOG.trace("replicaMigrationFailed({}", event);
            // A failed primary migration toward this member clears the bit, so a later sweep can
            // claim the partition if it does end up local.
            if (event.getReplicaIndex() == 0 && event.getDestination() != null && event.getDestination().localMember()) {
                setNotOwned(event.getPartitionId());
            }
        }
    }

}
