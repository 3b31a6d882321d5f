package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;

/**
 * A broadcaster for replication stream information to all multiplexers.
 *
 */
public interface ReplicationStreamBroadcaster {

  /**
   * Broadcast a partition event.
   *
   * What type of event are we dealing with
   *  a) broadcast the event
   *  b) if partition recovered record that info
   *  c) if partition 0 gained or lost notify the cluster
   *
   * @param partitionEvent
   *          the event that happened.
   */
  void broadcastPartitionEvent(PartitionEvent partitionEvent);
}
