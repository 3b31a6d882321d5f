package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

/**
 * Implementation of the {@link MQTTTopicUpdateRouter} interface.
 */
public class MQTTTopicUpdateRouterImpl implements MQTTTopicUpdateRouter {

    private final MQTTTopicUpdateServices updateServices;

    /**
     * Constructor.
     * @param updateServices the {@link MQTTTopicUpdateServices} instance to use
     */
    public MQTTTopicUpdateRouterImpl(MQTTTopicUpdateServices updateServices) {
        this.updateServices = updateServices;
    }

    @Override
    public CompletionStage<?> mqttPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload) {
        // The update is applied directly on this server. The payload may be modified by the update
        // services, so callers must not rely on its contents afterwards.
        return updateServices.applyMQTTPublish(topicName, payloadFormat, payload);
    }

}
