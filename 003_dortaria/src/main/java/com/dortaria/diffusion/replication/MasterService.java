package com.dortaria.diffusion.replication;

/**
 * Master server service providing cluster membership info and
 * the ability to register for cluster membership events.
 *
 */
public interface MasterService {

    /**
     * Returns true if this server is the cluster master.
     *
     * @return true if this server is the cluster master.
     */
    boolean isMaster();

    /**
     * Info about how many servers are in this cluster.
     * @return Number of servers in this cluster
     */
    int clusterSize();

    /**
     * Add a listener for cluster membership changes.
     *
     * @param listener
     *          The listener to be added.
     */
    void addClusterMemberListener(ClusterMemberListener listener);

    /**
     *
     * Interface for listeners who need to know about cluster membership
     * changes.
     */
    public static interface ClusterMemberListener {
        /**
         * Invoked when a cluster member closes.
         *
         * @param server
         *          The uuid of the server that has closed
         */
        void onMemeberClose(String server);
    }
}
