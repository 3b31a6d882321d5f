package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTCodec;
import com.dortaria.diffusion.mqtt.MQTTPacketType;
import com.dortaria.diffusion.mqtt.MQTTSubscribeReason;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * MQTT SUBACK message. This is specified in MQTT v5 section 3.9.
 */
@Immutable
public final class SubackMQTTMessage extends AbstractMQTTMessageImpl {
    private final short packetIdentifier;

    private final List<MQTTSubscribeReason> results;

    /**
     * Construct the SUBACK message (MQTT v5 section 3.9).
     *
     * @param packetIdentifier the packet identifier.
     * @param results the list of results for the subscriptions.
     */
    public SubackMQTTMessage(short packetIdentifier, List<MQTTSubscribeReason> results) {
        this.packetIdentifier = packetIdentifier;
        // The list is stored, not copied. If it changes between mqttSize and mqttWrite, the length
        // written no longer matches the buffer size.
        this.results = results;
    }

    @Override
    public int mqttSize() {
        int remaining = remainingLength();
        return 1 + MQTTCodec.variableByteIntegerLength(remaining) + remaining;
    }

    @Override
    public void mqttWrite(ByteBuffer out) throws BufferOverflowException {
        out.put(MQTTPacketType.SUBACK.toByte()); // MQTT packet header.
        MQTTCodec.writeVariableByteInteger(out, remainingLength());
        out.putShort(packetIdentifier); // Packet Identifier
        out.put((byte) 0); // 0 length properties
        // Reasons are written in list order, so they must follow the order of the subscriptions
        // they answer.
        for (MQTTSubscribeReason r : results) {
            out.put(r.toByte());
        }
    }

    private int remainingLength() {
        // 2 packet identifier bytes, 1 property length byte, and one reason byte per result. For
        // example, 3 results give 6, and mqttSize is then 1 + 1 + 6 = 8.
        return 3 + results.size();
    }
}
