package com.dortaria.diffusion.replication.topic;

import com.hazelcast.core.HazelcastInstance;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecificationsImpl;

import net.jcip.annotations.NotThreadSafe;

/**
 * Specifications of all topics in the cluster.
 *
 */
@NotThreadSafe
public final class ClusterTopicSpecifications {
  /**
   * One slot per partition, filled lazily. The size is fixed from the partition count at
   * construction.
   */
  private final PersistenceTopicSpecifications[] partitionSpecifications;

  public ClusterTopicSpecifications(HazelcastInstance hazelcastInstance) {
    final int partitionCount = hazelcastInstance.getPartitionService().getPartitions().size();
    partitionSpecifications = new PersistenceTopicSpecifications[partitionCount];
  }

  /**
   * Obtain the specifications for a given partition.
   *
   * @param partition
   *          the partition to obtain specifications for.
   * @return the specifications.
   */
  public PersistenceTopicSpecifications get(int partition) {
    // A partition outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
    PersistenceTopicSpecifications existingSpecifications = partitionSpecifications[partition];
    if (existingSpecifications != null) {
      return existingSpecifications;
    }

    final PersistenceTopicSpecifications newSpecifications = new PersistenceTopicSpecificationsImpl();
    partitionSpecifications[partition] = newSpecifications;
    return newSpecifications;
  }

  /**
   * Clear the specifications for a partition.
   *
   * @param partition
   *          the partition to clear.
   */
  public void clearSpecifications(int partition) {
    // After clearing, the next get for this partition creates a new, empty instance.
    partitionSpecifications[partition] = null;
  }
}
