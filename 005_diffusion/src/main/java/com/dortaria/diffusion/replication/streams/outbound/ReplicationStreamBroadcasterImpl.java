package com.dortaria.diffusion.replication.streams.outbound;

import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.replication.partitions.PartitionReadyTracker;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.servers.RemoteServerClustering;

/**
 * A broadcaster for replication stream information to all multiplexers.
 *
 */
public final class ReplicationStreamBroadcasterImpl implements ReplicationStreamBroadcaster {
  private final MultiplexerManager multiplexerManager;
  private final PartitionReadyTracker partitionReadyTracker;
  private final RemoteServerClustering remoteServerClustering;

  public ReplicationStreamBroadcasterImpl(
      MultiplexerManager multiplexerManager,
      PartitionReadyTracker partitionReadyTracker,
      RemoteServerClustering remoteServerClustering) {
    this.multiplexerManager = multiplexerManager;
    this.partitionReadyTracker = partitionReadyTracker;
    this.remoteServerClustering = remoteServerClustering;
  }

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
  @Override
  public void broadcastPartitionEvent(PartitionEvent partitionEvent) {
    // Broadcast the event to all multiplexers
    multiplexerManager.broadcast(state -> state.onPartitionEvent(partitionEvent));

    // The broadcast is requested before the tracker records recovery, so multiplexers are offered
    // the event first.
    final PartitionEvent.Type type = partitionEvent.getType();
    if (type == PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED) {
      // Record that partition0 configuration recovered
      partitionReadyTracker.onPartition0ConfigurationRecovered();
    } else if (type == PartitionEvent.Type.PARTITION_RECOVERED) {
      // Record that the partition recovered
      partitionReadyTracker.onPartitionRecovered(partitionEvent.getPartitionGeneration());
    }

    // The cluster is told only about gain or loss of partition 0. Other partitions, and recovery
    // events for partition 0, go only to the multiplexers and the tracker.
    if (partitionEvent.getPartitionGeneration().getPartition() == 0) {
      if (type == PartitionEvent.Type.PARTITION_GAINED) {
        remoteServerClustering.partition0Gained();
      } else if (type == PartitionEvent.Type.PARTITION_LOST) {
        remoteServerClustering.partition0Lost();
      }
    }
  }
}
