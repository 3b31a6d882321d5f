package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.message.Message;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * An MQTT message.
 */
public interface MQTTMessage extends Message {

    /**
     * @return the number of bytes to write the MQTT portion of the message
     *         into a buffer including the MQTT fixed header.
     */
    int mqttSize();

    /**
     * The body size is the whole MQTT packet, fixed header included, so implementations need only
     * supply mqttSize.
     */
    @Override
    default int bodySize() {
        return mqttSize();
    }

    /**
     * Write the MQTT portion of the message into the given buffer.
     * This does include the MQTT packet type and flags plus remaining length.
     *
     * @param out the buffer to write into. This must be big enough to write the entire content of the message.
     *
     * @throws BufferOverflowException if the buffer is too small.
     */
    void mqttWrite(ByteBuffer out) throws BufferOverflowException;
}
