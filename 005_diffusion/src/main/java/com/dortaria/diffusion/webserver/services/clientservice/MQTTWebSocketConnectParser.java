/*
 * Turns a parsed MQTT CONNECT that arrived over a WebSocket into a session connection request,
 * then switches the channel's read handler asynchronously. onParsed builds an inbound handshake
 * and links it to the enclosing WebSocket connection handler's error reporting. It then passes the
 * client manager a factory for a WebSocket-framed MQTT message channel. Reading stays suspended
 * until the handshake future yields the next read handler. The nested message channel sends
 * inbound bytes and outbound messages through an MQTT WebSocket frame codec, so MQTT packets
 * travel inside WebSocket frames in both directions.
 */
package com.dortaria.diffusion.webserver.services.clientservice;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.messagechannel.MessageChannelFactory;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ServerSessionMessageChannelListener;
import com.dortaria.diffusion.mqtt.AbstractMQTTConnectParser;
import com.dortaria.diffusion.mqtt.ConnectReason;
import com.dortaria.diffusion.mqtt.MQTTInboundHandshake;
import com.dortaria.diffusion.mqtt.MQTTMessageChannel;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An MQTT protocol handler that operates over a Web Socket link.
 *
 */
@Immutable
final class MQTTWebSocketConnectParser extends AbstractMQTTConnectParser {
    private final WebSocketUpgradeConnectHandler.MQTTWebSocketConnectionHandler connectionHandler;

    /**
     * Construct a new connection handler being part of the websocket upgrade handler.
     *
     * @param connectionHandler to use to propagate any error
     */
    MQTTWebSocketConnectParser(WebSocketUpgradeConnectHandler.MQTTWebSocketConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    @Override
    protected ReadControl onParsed(
        Connector connector,
        NetworkChannel channel,
        String clientId,
        String principal,
        Credentials credentials,
        int clientMaximumPacketSize,
        int requestBytes) {
        final MQTTInboundHandshake handshake = new MQTTInboundHandshake(
            channel,
            connector.getTimeoutsConfig().getWriteTimeout(),
            clientId,
            requestBytes,
            true);
        // Any error the WebSocket connection handler reports completes the handshake
        // exceptionally, which fails the suspended handler switch returned below.
        connectionHandler.onError(handshake::completeExceptionally);

        // The factory captures the channel, connector and client maximum packet size; the maximum
        // message size and multiplexer client arrive only when the factory is invoked.
        final MessageChannelFactory<ServerSessionMessageChannelListener> messageChannelFactory =
            (connectionInfo, multiplexerClient, messageChannelListener, maximumMessageSize) ->
                new MQTTWebSocketMessageChannel(
                    channel,
                    connectionInfo,
                    connector.getOutputBufferSize(),
                    clientMaximumPacketSize,
                    maximumMessageSize,
                    multiplexerClient,
                    messageChannelListener);

        // The request has no capabilities and an empty property map, and the client is identified
        // by the remote host's textual IP address; the handshake is passed so the outcome of the
        // connection completes it.
        connector.getClientManager().connect(
            connector.getConfig(),
            new ConnectionRequest(
                ProtocolVersion.CURRENT_VERSION,
                InternalConnectionType.MQTT_WEBSOCKET_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES,
                principal,
                credentials,
                Collections.emptyMap(),
                0,
                null
            ),
            channel.getRemoteAddress().getAddress().getHostAddress(),
            messageChannelFactory,
            handshake);

        // Casting through the raw CompletableFuture type reinterprets the handshake itself as a
        // future of the next read handler.
        final CompletableFuture<? extends ReadChannelHandler> rchFuture =
            (CompletableFuture<? extends ReadChannelHandler>) (CompletableFuture) handshake;
        // Reading on this channel is suspended until that future completes, and then its handler
        // takes over.
        return ReadControlSource.READ_CONTROL.suspendedSwitchHandler(rchFuture);
    }

    @Override
    protected ByteBuffer formatConnackReject(ConnectReason reason) {
        // Rejections are formatted with the same boolean flag that was given to the handshake
        // constructor above.
        return MQTTInboundHandshake.formatReject(reason, true);
    }

    private static final class MQTTWebSocketMessageChannel extends MQTTMessageChannel {
        private final MQTTWebSocketFrameCodec parser;

        MQTTWebSocketMessageChannel(
            NetworkChannel channel,
            ConnectionInfo connectionInfo,
            int outputBufferSize,
            int clientMaximumPacketSize,
            int maximumMessageSize,
            MessageChannelMultiplexerClient multiplexerClient,
            ServerSessionMessageChannelListener listener) {

            super(
                channel,
                connectionInfo,
                outputBufferSize,
                clientMaximumPacketSize,
                maximumMessageSize,
                multiplexerClient,
                listener);

            // The codec's delegate is the superclass processBuffer, so each unwrapped frame
            // payload goes to ordinary MQTT parsing; calling this class's override instead would
            // loop back into the codec.
            parser = new MQTTWebSocketFrameCodec(super::processBuffer);
        }

        @Override
        public ReadControl processBuffer(ByteBuffer in, int overhead) throws IOException {
            // The overhead argument is not used here; the codec reads every whole frame and
            // returns complete, or the first result that was not complete.
            return parser.readFrames(in, this::onCloseFrame);
        }

        /**
         * On a Close frame the channel is closed as remote-requested and the connection is closed;
         * the int argument is ignored.
         */
        private ReadControl onCloseFrame(int ignored) {
            close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
            return ReadControlSource.READ_CONTROL.close();
        }

        @Override
        protected int frameSize(int messageSize, boolean isClient) {
            // Outbound sizing counts the WebSocket frame header as well as the MQTT message.
            return parser.wsFrameLength(messageSize);
        }

        @Override
        protected void writeMessage(MQTTMessage message, int messageSize, ByteBuffer buffer) {
            // No connection info is passed; the codec's writeMessage override never reads it and
            // just writes the MQTT message into the frame.
            parser.writeFrame(null, message, messageSize, buffer);
        }
    }
}
