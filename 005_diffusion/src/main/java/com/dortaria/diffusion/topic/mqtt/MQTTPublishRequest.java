package com.dortaria.diffusion.topic.mqtt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * An MQTT publish request forwarded to another server in the cluster.
 *
 */
@Immutable
public final class MQTTPublishRequest {

    private final String topicName;
    private final byte payloadFormat;
    /**
     * The array is stored and returned without copying. Update services may modify a payload
     * passed to them, so after a publish its contents, and with them equals and hashCode, may
     * differ.
     */
    private final byte[] payload;

    /**
     * Constructor.
     * @param topicName the topic name of the MQTT publish packet to forward
     * @param payloadFormat the payload format of the MQTT publish packet to forward
     * @param payload the payload of the MQTT publish packet to forward
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public MQTTPublishRequest(String topicName, byte payloadFormat, byte[] payload) {
        this.topicName = topicName;
        this.payloadFormat = payloadFormat;
        this.payload = payload;
    }

    /**
     * @return the MQTT topic name to forward
     */
    public String getTopicName() {
        return topicName;
    }

    /**
     * @return the MQTT payload format to forward
     */
    public byte getPayloadFormat() {
        return payloadFormat;
    }

    /**
     * @return the MQTT payload to forward
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getPayload() { return payload; }

    @Override
    public int hashCode() {
        // Array contents are hashed with Arrays.hashCode to stay consistent with Arrays.equals in
        // equals. Both methods require a non-null topic name.
        int result = topicName.hashCode();
        result = 31 * result + (int) payloadFormat;
        result = 31 * result + Arrays.hashCode(payload);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MQTTPublishRequest)) {
            return false;
        }
        MQTTPublishRequest other = (MQTTPublishRequest) o;
        return topicName.equals(other.topicName) &&
            payloadFormat == other.payloadFormat &&
            Arrays.equals(payload, other.payload);
    }

    @Override
    public String toString() {
        // Only the payload length is printed, so logging a request never includes payload
        // contents.
        return getClass().getSimpleName() + "(" + topicName + ", " + payloadFormat + ", " + payload.length + " bytes)";
    }

}
