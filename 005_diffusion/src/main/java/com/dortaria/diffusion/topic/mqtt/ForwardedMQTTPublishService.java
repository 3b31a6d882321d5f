/*
 * Applies an MQTT publish that another server forwarded, but only while this server owns the
 * partition that the topic name maps to. If it does not own that partition, the request fails with
 * ClusterRepartitionException and no update is made. Otherwise the format byte is turned back into
 * an MQTTPayloadFormat and the update is handed to MQTTTopicUpdateServices. The callback receives
 * only completion or the failure, never a value.
 */
package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.client.features.ClusterRepartitionException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.mqtt.MQTTMalformedPacketException;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;

import java.util.concurrent.CompletionStage;

/**
 * MQTT publish requests are redirected to a different process. This service executes the received request locally.
 *
 */
public final class ForwardedMQTTPublishService implements CommandService<MQTTPublishRequest, Void, Object> {

    private final PartitionOwners partitionOwners;
    private final TopicPartitioning partitioning;
    private final MQTTTopicUpdateServices updateServices;

    /**
     * Constructor.
     * @param partitionOwners the {@link PartitionOwners} instance
     * @param partitioning the {@link TopicPartitioning} instance
     * @param updateServices the {@link MQTTTopicUpdateServices} instance
     */
    public ForwardedMQTTPublishService(
        PartitionOwners partitionOwners,
        TopicPartitioning partitioning,
        MQTTTopicUpdateServices updateServices) {
        this.partitionOwners = partitionOwners;
        this.partitioning = partitioning;
        this.updateServices = updateServices;
    }

    @Override
    public void onRequest(Object session, MQTTPublishRequest command, CommandService.ServiceCallback<Void> callback) {
        String topicName = command.getTopicName();
        CompletionStage<?> result = partitionOwners.forPartition(
            partitioning.pathToPartitionId(topicName),
            (partitionGeneration, owned) -> {
                // The ownership flag comes from PartitionOwners for the partition computed from
                // the topic name; the update runs only when it is set.
                if (!owned) {
                    return CompletableFutures.failedFuture(
                        new ClusterRepartitionException(
                            "MQTT publish failed because cluster was repartitioning"));
                }
                return updateServices.applyMQTTPublish(
                    topicName,
                    toMQTTPayloadFormat(command.getPayloadFormat()),
                    command.getPayload());
            });
        // The update's result value is dropped to fit the Void callback, while a failure from
        // either branch still reaches the callback.
        callback.bind(result.thenApply(x -> null));
    }

    private static MQTTPayloadFormat toMQTTPayloadFormat(byte b) {
        try {
            // MQTTMalformedPacketException is checked, so it is rethrown as an AssertionError,
            // which the lambda is allowed to throw.
            return MQTTPayloadFormat.fromByte(b);
        } catch (MQTTMalformedPacketException e) {
            // It has been decoded from a valid value, so decoding can't fail here.
            throw new AssertionError(e);
        }
    }

}
