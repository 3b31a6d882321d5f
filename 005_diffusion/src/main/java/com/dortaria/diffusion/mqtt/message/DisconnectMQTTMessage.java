package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.DisconnectReason;
import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * MQTT DISCONNECT message. This is specified in MQTT v5 section 3.14.
 */
@Immutable
public final class DisconnectMQTTMessage extends AbstractMQTTMessageImpl {
    private final DisconnectReason reason;

    /**
     * Construct the DISCONNECT message (MQTT v5 section 3.14).
     *
     * @param reason the reason that we disconnected.
     */
    public DisconnectMQTTMessage(DisconnectReason reason) {
        this.reason = reason;
    }

    @Override
    public int mqttSize() {
        // One header byte, remaining length 1, and the reason byte. No properties are sent.
        return 3;
    }

    @Override
    public void mqttWrite(ByteBuffer out) throws BufferOverflowException {
        out.put(MQTTPacketType.DISCONNECT.toByte()); // MQTT packet header.
        // Covers only the reason byte, so it must stay equal to mqttSize minus 2.
        out.put((byte) 1); // Remaining length.
        out.put(reason.toByte()); // Disconnect reason.
    }
}
