package com.dortaria.diffusion.replication;

import com.dortaria.diffusion.clustering.ClusterMember;

import java.util.Set;

/**
 * Interface for a cluster service.
 *
 * <p>An instance of this class is available via the {@link ClusterServices}
 * and can be used to gain access to the current cluster members and subscribe
 * to changes in membership.
 * <p>The cluster membership is activated on start-up in a separate thread
 * so implementers should expect null values from the {@link #getMembers()}
 * before this has completed and the {@link ClusterMembershipListener#onMemberJoin(ClusterMember)} calls
 * have been made for all the current cluster members.
 */
public interface ClusterService {

    /**
     * Add a {@link ClusterMembershipListener} to the cluster.
     * {@link ClusterMembershipListener#onMemberJoin(ClusterMember)} will be invoked
     * on the listener for all members already in the cluster (including the local member).
     * Listeners must support re-entrant code since notifications of cluster change
     * may occur during execution of the listener.
     *
     * @param listener the handler to be notified of joins/leaves
     */
    public void addMembershipListener(ClusterMembershipListener listener);

    /**
     * Add a {@link ClusterMembershipListener} to the cluster. Only add if the current local member
     * has been elected as the coordinator. {@link ClusterMembershipListener#onMemberJoin(ClusterMember)}
     * will be invoked on the listener for all members already in the cluster (including the local member).
     * Listeners must support re-entrant code since notifications of cluster change
     * may occur during execution of the listener.
     *
     * @param listener the handler to be notified of joins/leaves
     * @throws IllegalStateException if attempted to add listener on a non-master coordinator
     */
    public void addMasterOnlyMembershipListener(ClusterMembershipListener listener);

    /**
     * Returns a copy of the current set of members.
     *
     * <p>This methods returns a snapshot of the current membership of the cluster.
     * The set will not be updated as the cluster changes. If the caller needs to
     * be informed of changes and up to date then a {@link ClusterMembershipListener}
     * should be added.
     * <p>On start-up the calling thread may gain access to the cluster members
     * before the membership has been fully activated.
     *
     * @return a copy of the current set of members
     */
    public Set<ClusterMember> getMembers();

    /**
     * A listener for cluster membership change events.
     */
    public interface ClusterMembershipListener {

        /**
         * A cluster member joined the cluster.
         *
         * @param joiner the member that joined
         */
        public void onMemberJoin(ClusterMember joiner);

        /**
         * A cluster member left the cluster.
         *
         * @param leaver the member that left
         */
        public void onMemberLeave(ClusterMember leaver);

    }
}
