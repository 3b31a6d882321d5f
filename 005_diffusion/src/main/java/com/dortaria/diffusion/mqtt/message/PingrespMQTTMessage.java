package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.mqtt.MQTTPacketType;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * MQTT Pingresp message. This is specified in MQTT v5 section 3.13.
 * This is just a constant message.
 */
@Immutable
public final class PingrespMQTTMessage extends AbstractMQTTMessageImpl {
    /**
     * Two bytes: the packet type, then a remaining length of zero. The array is shared by the
     * single instance, so it must never be modified.
     */
    private static final byte[] BODY = new byte[] {MQTTPacketType.PINGRESP.toByte(),
                                                   0 // Remaining length == 0
                                                  };
    /**
     * The message is stateless, so one shared instance serves all callers.
     */
    public static final PingrespMQTTMessage INSTANCE = new PingrespMQTTMessage();

    private PingrespMQTTMessage() {
        // Prevent construction
    }

    @Override
    public int mqttSize() {
        return BODY.length;
    }

    @Override
    public void mqttWrite(ByteBuffer out) throws BufferOverflowException {
        out.put(BODY);
    }
}
