package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTCodec;
import com.dortaria.diffusion.mqtt.MQTTPacketType;
import com.dortaria.diffusion.mqtt.MQTTUnsubscribeReason;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * MQTT UNSUBACK message. This is specified in MQTT v5 section 3.11.
 */
@Immutable
public final class UnsubackMQTTMessage extends AbstractMQTTMessageImpl {
    private final short packetIdentifier;

    private final List<MQTTUnsubscribeReason> results;

    /**
     * Construct the UNSUBACK message (MQTT v5 section 3.11).
     *
     * @param packetIdentifier the packet identifier.
     * @param results the list of results for the unsubscriptions.
     */
    public UnsubackMQTTMessage(short packetIdentifier, List<MQTTUnsubscribeReason> results) {
        this.packetIdentifier = packetIdentifier;
        // The list is stored, not copied. It must not change between sizing and writing, or the
        // encoded remaining length will be wrong.
        this.results = results;
    }

    @Override
    public int mqttSize() {
        int remaining = remainingLength();
        return 1 + MQTTCodec.variableByteIntegerLength(remaining) + remaining;
    }

    @Override
    public void mqttWrite(ByteBuffer out) throws BufferOverflowException {
        out.put(MQTTPacketType.UNSUBACK.toByte()); // MQTT packet header.
        MQTTCodec.writeVariableByteInteger(out, remainingLength());
        out.putShort(packetIdentifier); // Packet Identifier
        out.put((byte) 0); // 0 length properties
        // One reason per unsubscribed filter, written in list order, so the list order must match
        // the filters being answered.
        for (MQTTUnsubscribeReason r : results) {
            out.put(r.toByte());
        }
    }

    private int remainingLength() {
        // 2 packet identifier bytes, 1 property length byte, and one reason byte per result. For
        // example, 2 results give 5, and mqttSize is then 1 + 1 + 5 = 7.
        return 3 + results.size();
    }
}
