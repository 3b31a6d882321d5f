package com.dortaria.diffusion.servers;

/**
 * Remote Server behaviour related to clustering systems operations.
 *
 */
public interface RemoteServerClustering {

    /**
     * Set the delegate to receive partition-based notifications.
     *
     * @param delegate to notify about partition changes
     * @return current partition state (true if current node owns partition-0)
     */
    boolean setDelegate(Delegate delegate);

    /**
     * Partition 0 gained by this node.
     */
    void partition0Gained();

    /**
     * Partition 0 lost by this node.
     */
    void partition0Lost();

    /**
     * Delegate interface for callbacks on partition changes.
     *
     */
    interface Delegate {

        /**
         * Notification that partition 0 was gained.
         */
        void partition0Gained();

        /**
         * Notification that partition 0 was lost.
         */
        void partition0Lost();
    }
}
