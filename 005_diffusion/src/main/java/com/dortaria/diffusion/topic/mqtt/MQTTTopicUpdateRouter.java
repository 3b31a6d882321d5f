package com.dortaria.diffusion.topic.mqtt;

import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;

import java.util.concurrent.CompletionStage;

/**
 * Routes MQTT publish requests to an owned MQTT topic.
 *
 */
public interface MQTTTopicUpdateRouter {

    /**
     * Handles a valid MQTT publish packet that has been received from a client or an MQTT message forwarded from
     * another node in the cluster. An implementation of the method is allowed to still modify the payload passed in
     * by reference. Hence, after a call to this method the contents of the payload reference is unknown to the
     * caller apart from its size.
     *
     * @param topicName the topic name of the MQTT publish packet
     * @param payloadFormat the payload format identifier of the MQTT publish packet
     * @param payload the payload of the MQTT publish packet
     * @return a future that will complete when the request complete
     */
    CompletionStage<?> mqttPublish(String topicName, MQTTPayloadFormat payloadFormat, byte[] payload);

}
