/*
 * Handles MQTT connect requests that arrive over plain TCP, as the transport-specific part of the
 * shared MQTT connect parser. additionalChecks closes the connection when the connector's
 * configuration does not list MQTT over TCP, and returns null when the protocol is enabled. After
 * a CONNECT is parsed, onParsed builds a handshake and a factory for MQTT message channels. It
 * passes both to the client manager with a connection request, then suspends reading until the
 * handshake supplies the next read handler. Rejections use the static handshake formatter with the
 * same false flag that onParsed passes to the handshake constructor.
 */
package com.dortaria.diffusion.comms.mqtt;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.mqtt.AbstractMQTTConnectParser;
import com.dortaria.diffusion.mqtt.ConnectReason;
import com.dortaria.diffusion.mqtt.MQTTInboundHandshake;
import com.dortaria.diffusion.mqtt.MQTTMessageChannel;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * TCP connect handler for MQTT protocol.
 */
@Immutable
public final class MQTTOverTCPConnectParser extends AbstractMQTTConnectParser {
    private static final Logger LOG = I18nLogger.getLogger(MQTTOverTCPConnectParser.class);

    @Override
    protected ReadControlSource.ReadControl additionalChecks(Connector connector, NetworkChannel channel) {
        if (!connector.getConfig().getProtocols().contains(ConnectorConfig.Protocol.MQTT_TCP)) {
            // The guard skips the remote-address lookup and building the log arguments when
            // warnings are disabled.
            if (LOG.isWarnEnabled()) {
                LOG.warn("CONNECTOR_PROTOCOL_DISABLED", ConnectorConfig.Protocol.MQTT_TCP, connector, channel.getRemoteAddress());
            }

            return ReadControlSource.READ_CONTROL.close();
        }
        return null;
    }

    @Override
    protected ReadControlSource.ReadControl onParsed(
            Connector connector,
            NetworkChannel channel,
            String clientId,
            String principal,
            Credentials credentials,
            int clientMaximumPacketSize,
            int requestBytes
            ) {
        // The handshake takes the write timeout from the connector's timeouts config and the byte
        // count of the CONNECT request.
        MQTTInboundHandshake handshake = new MQTTInboundHandshake(
                channel,
                connector.getTimeoutsConfig().getWriteTimeout(),
                clientId,
                requestBytes,
                false);

        // Each channel the factory creates wraps the same network channel. It combines the
        // client's maximum packet size from the CONNECT with the maximum message size given to the
        // factory call.
        MessageChannelFactory<ServerSessionMessageChannelListener> messageChannelFactory =
                (
                        connectionInfo,
                        multiplexerClient,
                        messageChannelListener,
                        maximumMessageSize
                        ) -> {
                            return new MQTTMessageChannel(
                                    channel,
                                    connectionInfo,
                                    connector.getOutputBufferSize(),
                                    clientMaximumPacketSize,
                                    maximumMessageSize,
                                    multiplexerClient,
                                    messageChannelListener);
                        };

        // The request has the current protocol version, the MQTT TCP client type, no capabilities,
        // the CONNECT's principal and credentials, an empty map, 0 and null. The client is
        // identified by the textual host address of the remote socket.
        connector.getClientManager()
            .connect(
                    connector.getConfig(),
                    new ConnectionRequest(
                            ProtocolVersion.CURRENT_VERSION,
                            InternalConnectionType.MQTT_TCP_CLIENT,
                            ConnectionCapabilities.NO_CAPABILITIES,
                            principal,
                            credentials,
                            Collections.emptyMap(),
                            0,
                            null),
                    channel.getRemoteAddress().getAddress().getHostAddress(),
                    messageChannelFactory,
                    handshake);

        // The handshake completes with the handler to switch to
        CompletableFuture<? extends ReadChannelHandler> handlerFuture =
                (CompletableFuture<? extends ReadChannelHandler>) (CompletableFuture) handshake;

        // Reading stays suspended until the handshake future completes, and then switches to the
        // handler it completes with. The double cast through the raw type is what lets the
        // handshake object be treated as a future of a read handler.
        return ReadControlSource.READ_CONTROL.suspendedSwitchHandler(handlerFuture);
    }

    @Override
    protected ByteBuffer formatConnackReject(ConnectReason reason) {
        // The false flag matches the one given to the handshake constructor in onParsed.
        return MQTTInboundHandshake.formatReject(reason, false);
    }
}
