package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

/**
 * Applies an MQTT topic update.
 *
 */
public interface MQTTTopicUpdateServices {

    /**
     * Applies a new update to an MQTT topic. An implementation of the method is allowed to still modify the payload
     * passed in by reference. Hence, after a call to this method the contents of the payload reference is unknown to
     * the caller apart from its size.
     *
     * @param topicName the name of the topic
     * @param payloadFormat the payload format identifier of the MQTT publish packet
     * @param payload the payload of the MQTT publish packet
     * @return A {@link CompletionStage} that will complete when the update is complete.
     */
    CompletionStage<?> applyMQTTPublish(
        String topicName,
        MQTTPayloadFormat payloadFormat,
        byte[] payload);

}
