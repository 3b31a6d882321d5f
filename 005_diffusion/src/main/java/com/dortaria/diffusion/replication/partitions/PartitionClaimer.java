package com.dortaria.diffusion.replication.partitions;

/**
 * Claims ownership of partitions for this node.
 */
public interface PartitionClaimer {

    /**
     * A notification from the cluster that a partition has been moved to our node.
     *
     * @param partitionId the partition which has moved to this node.
     */
    void claimPartition(int partitionId);

    /**
     * Supplier for a {@link PartitionClaimer}.
     */
    @FunctionalInterface
    interface PartitionClaimerSupplier {

        /**
         * Returns the {@link PartitionClaimer}.
         *
         * @return the {@link PartitionClaimer}.
         */
        PartitionClaimer get();

    }
}
