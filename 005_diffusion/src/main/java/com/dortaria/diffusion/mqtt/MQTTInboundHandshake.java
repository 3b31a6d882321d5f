package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.server.InboundHandshakeCompletableFuture;
import com.dortaria.diffusion.io.ByteSink;
import org.jctools.queues.MessagePassingQueue;

import java.nio.ByteBuffer;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inbound handshake for MQTT connections.
 * <P>
 * <I>Note</I> - Not intended to be part of the API.
 * Implementation may change.
 */
@Immutable
public final class MQTTInboundHandshake extends InboundHandshakeCompletableFuture {

    private static final Logger LOG = LoggerFactory.getLogger(MQTTInboundHandshake.class);
    private final String clientId;
    private final int requestBytes;
    private final boolean webSocketFrame;

    /**
     * Creates a new MQTT handshake.
     * @param channel         the channel connecting to the server
     * @param writeTimeout    the time, in milliseconds, to complete the write operation.
     * @param clientId        the client id requested in the MQTT CONNECT packet, or empty.
     * @param requestBytes    the number of bytes exchanged.
     * @param webSocketFrame  send WebSocket frame when reformatting the response
     */
    public MQTTInboundHandshake(ByteSink channel, long writeTimeout, String clientId, int requestBytes,
                                boolean webSocketFrame) {
        super(channel, writeTimeout);
        this.clientId = clientId;
        this.requestBytes = requestBytes;
        this.webSocketFrame = webSocketFrame;
    }


    @Override
    public ByteBuffer formatResponse(ConnectionResponse response) {
        // Only these three codes have a specific MQTT reason. Any other refusal is sent as
        // unspecified.
        switch (response.getCode()) {
        case AUTHENTICATION_FAILED:
            return formatReject(ConnectReason.NOT_AUTHORIZED, webSocketFrame);
        case LICENSE_EXCEEDED:
            return formatReject(ConnectReason.QUOTA_EXCEEDED, webSocketFrame);
        case CONNECTION_PROTOCOL_ERROR:
            return formatReject(ConnectReason.PROTOCOL_ERROR, webSocketFrame);
        default:
            LOG.warn("Rejecting MQTT connection with unexpected response: " + response);
            return formatReject(ConnectReason.UNSPECIFIED_ERROR, webSocketFrame);
        }
    }

    @Override
    protected ByteBuffer formatOK(ConnectionResponse response, int maximumQueueSize) {
        // The client may have a quarter of the queue in flight, with a floor of 1. For example,
        // 100 gives 25, and 3 gives 1 rather than 0.
        int receiveMaximum = Math.max(1, maximumQueueSize >> 2);
        // The client supplied its own id, so no Assigned Client Identifier property is written.
        if (!clientId.isEmpty()) {
            return formatOK(response, receiveMaximum, 0, bb -> {
                // nothing
            });
        }

        // Without a requested id, the session id is sent back as the client's identifier.
        String assignedClientIdentifier = response.getSessionId().toString();
        int assignedClientIdentifierLength = MQTTCodec.stringLength(assignedClientIdentifier);
        // Property type + length(2) + client identifier bytes
        int assignedClientIdentifierPropertyLength = 3 + assignedClientIdentifierLength;
        return formatOK(response, receiveMaximum, assignedClientIdentifierPropertyLength, bb -> {
            bb.put(Property.ASSIGNED_CLIENT_IDENTIFIER.toByte());
            MQTTCodec.writeString(bb, assignedClientIdentifierLength, assignedClientIdentifier);
        });
    }

    private ByteBuffer formatOK(ConnectionResponse response, int receiveMaximum,
                                int assignedClientIdentifierPropertyLength,
                                MessagePassingQueue.Consumer<ByteBuffer> writeAssignedClientIdentifier) {
        // Each term must match exactly the bytes written below. Adding, removing or resizing a
        // property means changing both places.
        int propertiesLength =
            // byte (type) + short (Receive Maximum)
            (receiveMaximum < 32767 ? 3 : 0) +
            // byte (type) + int (Session Expiry Interval)
            5 +
            // byte (type) + byte (MaxQoS)
            2 +
            // byte (type) + byte (Retain Available)
            2 +
            // byte (type) + byte (Subscription Identifiers Available)
            2 +
            // byte (type) + byte (Shared Subscriptions Available)
            2 +
            // byte (type) + short (Server Keep Alive)
            3 +
            // byte (type) + int (Maximum Packet Size)
            5 +

            assignedClientIdentifierPropertyLength +
            0;

        // 2 (Reason Code + Property Length) +
        // length of property length +
        // propertiesLength
        int remaining = 2 + MQTTCodec.variableByteIntegerLength(propertiesLength) + propertiesLength;
        // Length of the encoded remaining length
        int remainingLength = MQTTCodec.variableByteIntegerLength(remaining);
        // Example without an assigned id and with receiveMaximum below 32767: propertiesLength is
        // 22, remaining is 2 + 1 + 22 = 25, and remainingLength is 1.
        final ByteBuffer bb;
        if (webSocketFrame) {
            // The 3 extra bytes are the two WebSocket header bytes plus the CONNACK type byte.
            bb = ByteBuffer.allocate(3 + remainingLength + remaining);
            bb.put((byte) 0b1000_0010);
            // The payload length is a single byte, so the frame must stay within the 125-byte
            // short length form of WebSocket.
            bb.put((byte) (remaining + remainingLength + 1));
        } else {
            bb = ByteBuffer.allocate(1 + remainingLength + remaining);
        }
        bb.put(MQTTPacketType.CONNACK.toByte());
        MQTTCodec.writeVariableByteInteger(bb, remaining);
        bb.put((byte) 0); // The Session Present is always false on the server.
        // CONNECT reason code
        bb.put(ConnectReason.SUCCESS.toByte());
        // properties length
        MQTTCodec.writeVariableByteInteger(bb, propertiesLength);
        // Fixed properties
        bb.put(Property.SESSION_EXPIRY_INTERVAL.toByte()).putInt(0);
        bb.put(Property.MAXIMUM_QOS.toByte()).put((byte) 1);
        bb.put(Property.RETAIN_AVAILABLE.toByte()).put((byte) 0);
        bb.put(Property.SUBSCRIPTION_IDENTIFIER_AVAILABLE.toByte()).put((byte) 0);
        bb.put(Property.SHARED_SUBSCRIPTION_AVAILABLE.toByte()).put((byte) 0);
        bb.put(Property.SERVER_KEEP_ALIVE.toByte()).putShort(toKeepAlive(response.getSystemPingPeriod()));
        bb.put(Property.MAXIMUM_PACKET_SIZE.toByte()).putInt(response.getMaximumMessageSize());

        // Optional properties
        if (receiveMaximum < 32767) {
            bb.put(Property.RECEIVE_MAXIMUM.toByte()).putShort((short) receiveMaximum);
        }
        // The consumer writes nothing when the client gave its own id, matching a property length
        // of 0.
        writeAssignedClientIdentifier.accept(bb);

        // The buffer is returned ready for reading from position 0.
        bb.flip();
        return bb;
    }

    private static short toKeepAlive(long systemPingPeriod) {
        // Converts milliseconds to seconds and takes two thirds. For example, 30000 ms gives 20.
        // A period under 1500 ms gives 1, not 0, which would tell the client that keep alive is off.
        long twoThirdsSeconds = systemPingPeriod > 0 ? Math.max(1, systemPingPeriod / 1500) : 0; // /1000 and * 2/3
        // The clamp keeps large periods from wrapping to a negative short.
        return (short) Math.min(Short.MAX_VALUE, twoThirdsSeconds);
    }

    /**
     * Creates a packet reject message.
     *
     * @param reason         the reason for connection refusal
     * @param webSocketFrame whether to send message with a WebSocket header
     * @return the message sent to the client after the reject
     */
    public static ByteBuffer formatReject(ConnectReason reason, boolean webSocketFrame) {
        return webSocketFrame ? formatRejectWebSocket(reason) : formatRejectPlain(reason);
    }

    private static ByteBuffer formatRejectPlain(ConnectReason reason) {
        // The remaining length of 3 covers the reserved byte, the reason code and the zero
        // property length.
        return ByteBuffer.wrap(new byte[] {
            MQTTPacketType.CONNACK.toByte(),
            3, // Remaining length
            0, // Reserved
            reason.toByte(),
            0, // Zero length properties
        });
    }

    private static ByteBuffer formatRejectWebSocket(ConnectReason reason) {
        // The frame length of 5 covers the CONNACK type, its length byte and the 3 bytes that
        // follow.
        return ByteBuffer.wrap(new byte[] {
            (byte) 0b1000_0010, // FIN + binary opcode
            5, // Remaining length
            MQTTPacketType.CONNACK.toByte(),
            3, // Remaining length
            0, // Reserved
            reason.toByte(),
            0, // Zero length properties
        });
    }

    @Override
    public int getRequestBytes() {
        return requestBytes;
    }

    @Override
    public void putExtraSessionProperties(Map<String, String> properties) {
        // This stores the requested id as given, so it is empty when the server assigned the
        // session id instead.
        properties.put("$MQTTClientId", clientId);
    }
}
