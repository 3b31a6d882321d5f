package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTCodec;
import com.dortaria.diffusion.mqtt.MQTTPacketType;
import com.dortaria.diffusion.mqtt.MQTTPubAckReason;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * MQTT PUBACK message. This is specified in MQTT v5 section 3.4.
 */
@Immutable
public final class PubackMQTTMessage extends AbstractMQTTMessageImpl {
    private final short packetIdentifier;

    private final MQTTPubAckReason reason;

    /**
     * Construct the PUBACK message (MQTT v5 section 3.4).
     *
     * @param packetIdentifier the packet identifier.
     * @param reason the reason for acknowledgment.
     */
    public PubackMQTTMessage(short packetIdentifier, MQTTPubAckReason reason) {
        this.packetIdentifier = packetIdentifier;
        this.reason = reason;
    }

    @Override
    public int mqttSize() {
        // 1 header byte + 1 remaining-length byte + 4: 2 for the packet identifier, 1 for the
        // reason, 1 for the property length.
        return 6;
    }

    @Override
    public void mqttWrite(ByteBuffer out) throws BufferOverflowException {
        out.put(MQTTPacketType.PUBACK.toByte()); // MQTT packet header.
        // A remaining length of 4 fits in one byte, matching the 6 counted by mqttSize. The reason
        // and the empty property length are always sent.
        MQTTCodec.writeVariableByteInteger(out, 4);
        out.putShort(packetIdentifier); // Packet Identifier
        out.put(reason.toByte()); // reason
        out.put((byte) 0); // 0 length properties
    }
}
