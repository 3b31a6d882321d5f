package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandlerImpl;
import com.dortaria.diffusion.comms.mqtt.MQTTOverTCPConnectParser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Handler for connection which handles all expected connection types on any port.
 * That is to say, any connectors configured as plain (or proxy connectors) will also handle web connections on the
 * same port.
 *
 */
@Immutable
public final class PlainConnectionHandler extends AbstractConnectionHandler {

    private final MQTTOverTCPConnectParser mqttHandler = new MQTTOverTCPConnectParser();

    /**
     * Constructor.
     *
     * @param connector the {@link Connector}.
     * @param channel   the {@link NetworkChannel}.
     */
    public PlainConnectionHandler(Connector connector, NetworkChannel channel) {
        super(connector, channel);
    }


    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer inputBuffer) throws IOException {

        // Nothing to inspect yet, so ask for more input rather than classifying an empty buffer.
        if (!inputBuffer.hasRemaining()) {
            return ReadControlSource.READ_CONTROL.partial();
        }

        final Connector connector = getConnector();
        final NetworkChannel networkChannel = getChannel();
        // HTTP is tried before MQTT, and each returns null when the bytes are not its protocol.
        // The first non-null answer wins, so this order decides which protocol claims the
        // connection.
        final ReadControlSource.ReadControl firstHttpResponse =
            HTTPConnectionHandlerImpl.discriminate(connector, networkChannel, inputBuffer);
        if (null != firstHttpResponse) {
            return firstHttpResponse;
        }

        final ReadControlSource.ReadControl firstMqttResponse =
            mqttHandler.parse(connector, networkChannel, inputBuffer);
        if (null != firstMqttResponse) {
            return firstMqttResponse;
        }

        // Neither protocol matched.
        return unrecognised(inputBuffer);
    }
}
