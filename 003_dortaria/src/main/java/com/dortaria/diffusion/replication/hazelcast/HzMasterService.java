/*
 * Decides which server of a Hazelcast cluster is master and tracks which servers have joined. A
 * distributed semaphore with one permit picks the master. A shared atomic reference records the
 * winner's member UUID, and a shared map from member UUID to server id supplies clusterSize. The
 * owner must construct the service, then call addSelfToCluster to register and try for mastery,
 * then call addListenerForCluster. When a member leaves, the survivors may contend for mastery
 * again. Whichever server is master afterwards drops the departed entry and tells its local
 * listeners.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicReference;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.dortaria.diffusion.replication.MasterService;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Master server topic implemented using a hazelcast cluster.
 *
 */
public final class HzMasterService implements MasterService {

    private static final Logger LOG = LoggerFactory.getLogger(HzMasterService.class);
    private static final String MASTER_LOCK = "diffusion.hz.master.lock";
    private static final String CLUSTER_MAP = "diffusion.hz.cluster";
    private static final String MASTER_SERVER = "diffusion.hz.master";
    /**
     * The registered listeners are kept only on this server; onMemeberClose reaches them only when
     * this server is master at the time of removal.
     */
    private final ListenerSupport<ClusterMemberListener> listenerSupport = new COWListListenerSupport<ClusterMemberListener>();
    private final HazelcastInstance instance;
    private final IMap<String, String> clusterMap;
    private final ISemaphore masterLock;
    private final IAtomicReference<String> master;
    private final String serverId;
    /**
     * This is the local Hazelcast member UUID. It is the value written to master and the key used
     * in clusterMap, while serverId is only the map value and the name shown in logs.
     */
    private final String serverUUID;

    /**
     * Construct a master server service.
     *
     * @param instance
     *          The hazelcast instance for this server.
     * @param serverId
     *          The identifier for this server.
     */
    HzMasterService(final HazelcastInstance instance, final String serverId) {
        this.serverId = serverId;
        this.instance = instance;
        this.clusterMap = instance.getMap(CLUSTER_MAP);
        this.masterLock = instance.getSemaphore(MASTER_LOCK);
        this.master = instance.getAtomicReference(MASTER_SERVER);
        // Gives the shared semaphore a single permit, so at most one server can hold mastery
        // through it.
        this.masterLock.init(1);
        this.serverUUID = instance.getCluster().getLocalMember().getUuid();
    }

    /**
     * Adds this server to the cluster map.
     */
    void addSelfToCluster() {
        String instanceUuid = instance.getCluster().getLocalMember().getUuid();
        // putIfAbsent keeps any entry already stored under this UUID.
        clusterMap.putIfAbsent(instanceUuid, serverId);
        claimMastery();
    }

    /**
     * Add listener for cluster membership changes.
     */
    void addListenerForCluster() {
        instance.getCluster().addMembershipListener(new ClusterListener());
    }

    /**
     * Attempt to claim mastery of this cluster.
     *
     * @return True if mastery of the cluster was successfully claimed
     */
    private boolean claimMastery() {
        try {
            // Waits up to one second for the single permit. This class never releases the permit,
            // so once a server holds it, that server remains master.
            if(masterLock.tryAcquire(1L, TimeUnit.SECONDS)) {
                LOG.debug("Server {} has become the master", serverId);
                master.set(serverUUID);
                return true;
            }
            LOG.debug("Server {} is not the master", serverId);
            return false;
        } catch (InterruptedException e) {
            // An interrupted wait is treated as a failed claim.
            return false;
        }
    }

    @Override
    public boolean isMaster() {
        // Compares the UUID stored in the cluster-wide reference with this member's own UUID.
        return master.get().equals(serverUUID);
    }

    @Override
    public int clusterSize() {
        // Counts the entries in the shared map rather than the live Hazelcast members. An entry is
        // removed only by the master's memberRemoved handler.
        return clusterMap.size();
    }

    @Override
    public void addClusterMemberListener(ClusterMemberListener listener) {
        listenerSupport.add(listener);
    }

    /**
     * Cluster membership listener.
     *
    */
    private final class ClusterListener implements MembershipListener {

        /**
         * Joins need no handling here, because each new server registers itself through
         * addSelfToCluster.
         */
        @Override
        public void memberAdded(final MembershipEvent membershipEvent) {
        }

        @Override
        public void memberAttributeChanged(final MemberAttributeEvent memberAttributeEvent) {
        }

        @Override
        public void memberRemoved(final MembershipEvent membershipEvent) {
            final String removedUuid = membershipEvent.getMember().getUuid();
            boolean isMaster;
            String currentMaster = master.get();
            // Example with A as master and B and C as the other members. If A leaves, B and C both
            // call claimMastery, and the one that gains the permit sets master to its own UUID. If
            // C leaves instead, A takes the else branch with isMaster true and B gets false.
            if (removedUuid.equals(currentMaster)) {
                isMaster = claimMastery();
            } else {
                if (serverUUID.equals(currentMaster)) {
                    isMaster = true;
                } else {
                    isMaster = false;
                }
            }

            // Only the master removes the departed entry and informs its listeners, so the cleanup
            // runs on one server.
            if (isMaster) {
                clusterMap.remove(removedUuid);
                listenerSupport.apply(new ListenerSupport.Informer<ClusterMemberListener>() {

                    @Override
                    public void inform(final ClusterMemberListener listener) {
                        listener.onMemeberClose(removedUuid);
                    }
                });
            }
        }
    }
}
