package com.dortaria.diffusion.mqtt.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Abstract superclass for the MQTTMessage implementations.
 * <p>
 * Does nothing but make the unsupported calls throw
 * <code>UnsupportedOperationException</code>.
 */
public abstract class AbstractMQTTMessageImpl implements MQTTMessage {

    /**
     * These are final so subclasses cannot re-enable them. MQTT messages are sized with mqttSize
     * and written with mqttWrite instead.
     */
    @Override
    public final int size(ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }
}
