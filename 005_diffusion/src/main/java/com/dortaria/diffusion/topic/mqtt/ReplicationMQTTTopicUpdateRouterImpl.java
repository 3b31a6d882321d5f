package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.command.server.dispatch.DispatchToPathOwner;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;

import java.util.concurrent.CompletionStage;

/**
 * MQTT topic update router that forwards publishes on replicated paths to the path owner.
 */
public final class ReplicationMQTTTopicUpdateRouterImpl extends MQTTTopicUpdateRouterImpl {

    private final DispatchToPathOwner dispatcher;
    private final ReplicationPaths replicationPaths;

    /**
     * Constructor.
     *
     * @param updateServices for applying publishes locally.
     * @param dispatcher for sending 'forward publish' request to path owner.
     * @param replicationPaths to decide if path is replicated.
     */
    public ReplicationMQTTTopicUpdateRouterImpl(
            MQTTTopicUpdateServices updateServices,
            DispatchToPathOwner dispatcher,
            ReplicationPaths replicationPaths) {
        super(updateServices);
        this.dispatcher = dispatcher;
        this.replicationPaths = replicationPaths;
    }

    /**
     * {@inheritDoc}.
     *
     * Only ask path owner for apply MQTT publish if it is set to be replicated, otherwise process locally.
     */
    @Override
    public CompletionStage<?> mqttPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload) {
        // Paths that are not replicated are published through the inherited local handling.
        if (!replicationPaths.isReplicated(topicName)) {
            return super.mqttPublish(topicName, payloadFormat, payload);
        }
        else {
            // The topic name is both carried in the request and used to choose the owning server.
            // The format travels as a byte, and the returned stage reflects the result from the
            // owner.
            return dispatcher.sendToPathOwner(
                    ServerServices.FORWARD_MQTT_PUBLISH,
                    new MQTTPublishRequest(topicName, payloadFormat.toByte(), payload),
                    topicName);
        }
    }
}
