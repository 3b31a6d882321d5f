package com.dortaria.diffusion.license.pool;

import com.hazelcast.aggregation.Aggregators;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.replication.ClusterService;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import org.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * An implementation of the {@link LicensePoolService} that uses a Hazelcast
 * map to track connections. View of cluster's connection status will help to
 * determine whether the connection can be accepted.
 */
public final class ClusterLicensePoolServiceImpl implements
        LicensePoolService, Startable {

    private static final Logger LOG =
        I18nLogger.getLogger(ClusterLicensePoolServiceImpl.class);

    /**
     * Seconds between uploads of this member's session counts, read once when the class loads. The
     * default is 60.
     */
    private static final int UPDATE_FREQUENCY =
            ConfigurationUtils
                .getIntegerSystemProperty(
                        SESSION_COUNT_UPDATE_FREQUENCY,
                        60);

    static final String CONNECTION_TABLE = "hz.cluster.connections";

    static final String REMOTE_CONNECTION_TABLE = "hz.cluster.remote";

    private final ScheduledExecutorService scheduler;

    /**
     * Key for this member's entry in both maps. Entries are removed on leave using
     * ClusterMember.getUuid(), so the two identifiers must match for a departed member's counts to
     * be dropped.
     */
    private final String memberUuid;

    private final IMap<String, Integer> connections;

    private final IMap<String, Integer> remoteConnections;

    private final ClientSessions clientSessions;

    private final ClusterService clusterService;

    /**
     * Cluster-wide sums cached from the maps. They are refreshed after each successful upload and
     * when a member leaves.
     */
    @GuardedBy("this")
    private int totalCount = 0;

    @GuardedBy("this")
    private int totalRemoteCount = 0;

    /**
     * The limits are built only from membership events: added on join, subtracted on leave. They
     * are zero until the first join event.
     */
    @GuardedBy("this")
    private int clusterRemoteSoftLimit;

    @GuardedBy("this")
    private int clusterRemoteHardLimit;

    @GuardedBy("this")
    private int clusterHardLimitCount;

    @GuardedBy("this")
    private int clusterSoftLimitCount;

    public ClusterLicensePoolServiceImpl(HazelcastInstance hzInstance,
            ClientSessions clientSessions,
            ServerThreadPools serverThreadPools,
            ClusterService clusterService) {
        memberUuid =
                hzInstance.getCluster().getLocalMember()
                        .getAttribute("diffusion.id");
        this.connections = hzInstance.getMap(CONNECTION_TABLE);
        this.remoteConnections = hzInstance.getMap(REMOTE_CONNECTION_TABLE);
        this.clientSessions = clientSessions;
        scheduler = serverThreadPools.getBackgroundThreadPool();
        this.clusterService = clusterService;
    }

    @Override
    public void start() {
        clusterService.addMembershipListener(new ConnectionClusterServiceListener());
        // The schedule is one-shot and each run books the next only after it succeeds or fails. So
        // at most one upload is outstanding, and the delay is measured from when the previous
        // upload finished.
        scheduleStoreNumberOfSessions();
    }

    @Override
    public void stop() { }

    private void scheduleStoreNumberOfSessions() {
        scheduler.schedule(this::storeNumberOfSessions,
                UPDATE_FREQUENCY,
                TimeUnit.SECONDS);
    }

    private void storeNumberOfSessions() {
        try {
            // The local count is written first and the remote count is written in its callback.
            // Totals are recomputed only after both writes succeed.
            this.connections.putAsync(memberUuid,
                            clientSessions.getNumberOfConnectedSessions())
                .thenAccept(response -> storeNumberOfRemoteSessions())
                .exceptionally(t -> {
                    //If there's an error updating hazelcast the session count
                    //will be out of sync. Reschedule the update
                    LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", t);
                    // Without this reschedule, one failed write would stop this member's entries
                    // from ever being refreshed.
                    scheduleStoreNumberOfSessions();
                    return null;
                });
        } catch (HazelcastInstanceNotActiveException e) {
            // The server is shutting down, so the periodic update stops here.
            LOG.trace("Failed to update cluster with the number of connected remote sessions because the server is shutting down.", e);
        }
    }

    void storeNumberOfRemoteSessions() {
        try {
            this.remoteConnections.putAsync(
                memberUuid,
                clientSessions.getNumberOfConnectedRemoteServerSessions())
            .thenAccept(response -> {
                // Calculate the cluster-wide totals of sessions and remote
                // sessions from Hazelcast
                updateTotalSessionsCount();
                // Each update logs its own datagrid failure and keeps the old total, so the
                // rescheduling below still happens.
                updateTotalRemoteSessionsCount();

                scheduleStoreNumberOfSessions();
            })
            .exceptionally(t -> {
                //If there's an error updating hazelcast the session count
                //will be out of sync. Reschedule the update
                LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", t);
                scheduleStoreNumberOfSessions();
                return null;
            });
        } catch (HazelcastInstanceNotActiveException e) {
            // The server is shutting down, so the periodic update stops here.
            LOG.trace("Failed to update cluster with the number of connected remote sessions because the server is shutting down.", e);
        }
    }

    /**
     * A listener on the Clustered service that adds or removes to the store.
     */
    private final class ConnectionClusterServiceListener implements
            ClusterService.ClusterMembershipListener {

        /**
         * The node has joined the cluster.
         *
         * Increment the limits.
         *
         * @param clusterMember
         *            that joined the cluster.
         */
        @Override
        public void onMemberJoin(final ClusterMember clusterMember) {
            // This locks the outer instance, as the synchronized getters do, so readers never see
            // the four limits partly updated.
            synchronized (ClusterLicensePoolServiceImpl.this) {
                clusterSoftLimitCount += clusterMember.getSoftConnectionLimit();
                clusterHardLimitCount += clusterMember.getHardConnectionLimit();
                clusterRemoteSoftLimit += clusterMember.getSoftRemoteConnectionLimit();
                clusterRemoteHardLimit += clusterMember.getHardRemoteConnectionLimit();
            }
        }

        /**
         * Some other member has left the cluster.
         *
         * Decrement the limits and remove the member.
         *
         * @param clusterMember
         *            that left.
         */
        @Override
        public void onMemberLeave(final ClusterMember clusterMember) {
            synchronized (ClusterLicensePoolServiceImpl.this) {
                clusterSoftLimitCount -= clusterMember.getSoftConnectionLimit();
                clusterHardLimitCount -= clusterMember.getHardConnectionLimit();
                clusterRemoteSoftLimit -= clusterMember.getSoftRemoteConnectionLimit();
                clusterRemoteHardLimit -= clusterMember.getHardRemoteConnectionLimit();
                //Drop member data from the map
                try {
                    // These datagrid calls and aggregations run while the lock is held, so every
                    // getter blocks until they finish.
                    connections.remove(clusterMember.getUuid());
                    remoteConnections.remove(clusterMember.getUuid());
                    // There's an update frequency that updates the values periodically, but we
                    // update the values too to ensure any client connecting has the most accurate values
                    updateTotalSessionsCount();
                    updateTotalRemoteSessionsCount();
                } catch (HazelcastInstanceNotActiveException e) {
                    // The server is shutting down, so the totals are not updated.
                    LOG.trace("Server shutting down. Unable to update session statistics.", e);
                }
            }
        }
    }


    /**
     * @return current total number of sessions across cluster or local number of sessions if higher.
     */
    @Override
    public synchronized int getSessionsTotal() {
        // The max covers a stale or not-yet-computed total. For example, before the first
        // aggregation totalCount is 0, so with 40 local sessions this returns 40.
        return Math.max(totalCount, clientSessions.getNumberOfConnectedSessions());
    }

    @Override
    public synchronized int getClusterHardLimit() {
        return clusterHardLimitCount;
    }

    @Override
    public synchronized int getClusterSoftLimit() {
        return clusterSoftLimitCount;
    }

    /**
     * @return current total number remote sessions across cluster or local number of remote sessions if higher.
     */
    @Override
    public synchronized int getRemoteSessionsTotal() {
        return Math.max(totalRemoteCount, clientSessions.getNumberOfConnectedRemoteServerSessions());
    }

    @Override
    public synchronized int getClusterRemoteHardLimit() {
        return clusterRemoteHardLimit;
    }

    @Override
    public synchronized int getClusterRemoteSoftLimit() {
        return clusterRemoteSoftLimit;
    }

    private void updateTotalSessionsCount() {
        try {
            // Sums all member values; an empty map gives 0. The sum is a long and is narrowed by
            // intValue().
            int result = connections.aggregate(Aggregators.integerSum()).intValue();
            // Only the assignment is locked, so the getters are not held up by the aggregation.
            // When this is called from onMemberLeave, the lock is already held and is re-entered.
            synchronized (this) {
                this.totalCount = result;
            }
        } catch (HazelcastException e) {
            // On failure the previous total is kept.
            LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", e);
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shut down");
        }
    }

    private void updateTotalRemoteSessionsCount() {
        try {
            int result = remoteConnections.aggregate(Aggregators.integerSum()).intValue();
            synchronized (this) {
                this.totalRemoteCount = result;
            }
        } catch (HazelcastException e) {
            LOG.warn("LICENSE_POOL_DATAGRID_FAILURE", e);
        } catch (HazelcastInstanceNotActiveException e) {
            LOG.debug("Hazelcast has been shut down");
        }
    }
}
