package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.mqtt.DisconnectReason;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.mqtt.MQTTSharedSubscriptionsUnsupportedException;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;

import java.util.List;

/**
 * Something that handles inbound MQTT messages and delivers message published on a channel (e.g. a session pump) to an
 * MQTT connection. Also responds to disconnect events.
 *
 */
public interface MQTTListener {

    /**
     * Create a {@link com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication} to
     * restore the session's security identity in a thread running on the session's behalf.
     *
     * @return the {@link com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.RestoreAuthentication}
     * to restore the session's security identity, never null.
     */
    CurrentPrincipal.RestoreAuthentication withSessionSecurityContext();

    /**
     * Disconnect the MQTT session.
     *
     * @param disconnectReason why the session paused or disconnected
     */
    void mqttDisconnect(DisconnectReason disconnectReason);

    /**
     * Report an MQTT ping request, so we can check the timeout
     */
    void mqttPing();

    /**
     * Report an MQTT subscribe request.
     *
     * @param messageId         the message ID that relates the subscribe request and ack
     * @param topics            the list of translated Diffusion topics for the subscribe request
     * @throws MQTTSharedSubscriptionsUnsupportedException if one of the supplied topic filters is for an MQTT shared
     *         subscription and these are not supported by this server
     */
    void mqttSubscribe(short messageId, List<String> topics) throws MQTTSharedSubscriptionsUnsupportedException;

    /**
     * Report an MQTT unsubscribe request.
     *
     * @param messageId         the message ID that relates the unsubscribe request and ack
     * @param topics            the list of translated Diffusion topics for the unsubscribe request
     */
    void mqttUnsubscribe(short messageId, List<String> topics);

    /**
     * Report an MQTT publish request.
     *
     * @param topic             A translated Diffusion topic for the value
     * @param qos               the quality of service for this message
     * @param messageId         the message ID that relates the publish request and ack
     * @param payloadFormat     the format of the payload.
     * @param value             the new value for the topic
     */
    void mqttPublish(
        String topic,
        int qos,
        short messageId,
        MQTTPayloadFormat payloadFormat,
        byte[] value);

    /**
     * Empty implementation.
     */
    MQTTListener NULL_LISTENER =
    new MQTTListener() {

        @Override public CurrentPrincipal.RestoreAuthentication withSessionSecurityContext() {
            // A no-op lambda is returned rather than null, to keep the never-null contract.
            return () -> {};
        }

        // Every callback in this listener ignores its input, so disconnects and pings have no
        // effect.
        @Override public void mqttDisconnect(DisconnectReason disconnectReason) {
        }

        @Override public void mqttPing() {
        }

        // This never throws MQTTSharedSubscriptionsUnsupportedException, and subscribe and
        // unsubscribe requests are dropped without any response from here.
        @Override public void mqttSubscribe(short messageId, List<String> topics) {
        }

        @Override public void mqttUnsubscribe(short messageId, List<String> topics) {
        }

        // The published value is discarded.
        @Override public void mqttPublish(String topic, int qos, short messageId, MQTTPayloadFormat payloadFormat,
                byte[] value) {
        }
    };

}
