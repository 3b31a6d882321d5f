package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;

import java.nio.ByteBuffer;

/**
 * A message channel that implements the WebSocket protocol on top of TCP.
 *
 */
public final class WebSocketMessageChannel extends TCPMessageChannel {

    /**
     * First header byte of every outgoing frame (FIN plus opcode), fixed by the connection's
     * protocol version.
     */
    private final byte framePrefix;

    /**
     * Create a new instance.
     *
     * @param channel
     *            The network channel.
     * @param connectionInfo
     *            The connection info.
     * @param messageDeserialiser
     *            A deserialiser whose read method be passed a {@link ByteBuffer}
     *            containing bytes received from the network channel.
     * @param outputBufferSize
     *            The size of the buffer that output messages should be written
     *            to, before being written to the network.
     */
    public static WebSocketMessageChannel createWebSocketChannel(
            NetworkChannel channel,
            ConnectionInfo connectionInfo,
            WebSocketFrameDeserialiser<InternalMessage> messageDeserialiser,
            int outputBufferSize) {
        ConnectionCapabilities capabilities = connectionInfo.getCapabilities();
        // Connections with base64 or encryption capabilities are rejected here.
        if (capabilities.canBase64() || capabilities.canEncrypt()) {
            throw new IllegalArgumentException("Unsupported capabilties " + capabilities);
        }
        ChannelControlFrameHandler controlFrameHandler = new ChannelControlFrameHandler();
        WebSocketMessageChannel messageChannel =
                // wrap the deserialiser so that control frames are passed to the handler
                new WebSocketMessageChannel(channel,
                                            connectionInfo,
                                            messageDeserialiser.with(controlFrameHandler),
                                            outputBufferSize);
        // now that the deserialiser has been wrapped, it's safe to expose the
        // message channel that is handled by the deserialiser and handler.
        controlFrameHandler.setMessageChannel(messageChannel);
        return messageChannel;
    }

    /**
     * Create a new instance.
     *
     * @param channel
     *            The network channel.
     * @param connectionInfo
     *            The connection info.
     * @param messageBufferUnpacker
     *            A deserialiser whose read method be passed a {@link ByteBuffer}
     *            containing bytes received from the network channel.
     * @param outputBufferSize
     *            The size of the buffer that output messages should be written
     *            to, before being written to the network.
     */
    private WebSocketMessageChannel(
            NetworkChannel channel,
            ConnectionInfo connectionInfo,
            ByteBufferDeserialiser<InternalMessage> messageBufferUnpacker,
            int outputBufferSize) {
        super(channel,
                connectionInfo,
                messageBufferUnpacker,
                outputBufferSize);
        this.framePrefix = framePrefix(connectionInfo.getProtocolVersion());
    }

    /**
     * Must use the same thresholds as writeWSFrameLength. For example, messageSize 200 gives
     * length 201, which needs the 126 marker and 2 length bytes, so 205 in all.
     */
    @Override
    protected int messageSpace(int messageSize) {
        // The frame payload is one byte longer than the message size
        int length = messageSize + 1;

        // Add the prefix byte and the one, three or nine bytes of the frame length
        if (length < WebSocketConstants.PAYLOAD_LENGTH_SIZE2) {
            return length + 2;
        } else if (length < 1 << 16) {
            return length + 4;
        }
        return length + 10;
    }

    @Override
    protected void writeMessageToBuffer(ConnectionInfo connectionInfo,
                                        InternalMessage message,
                                        int messageSize,
                                        ByteBuffer outputBuffer) {
        outputBuffer.put(framePrefix);
        // Must match the length used in messageSpace.
        int length = messageSize + 1;
        writeWSFrameLength(outputBuffer, length);

        // Write the message as the frame payload
        message.write(outputBuffer, connectionInfo);
    }

    /**
     * Wraps a message as the binary data of a WebSocket frame.
     *
     * @param protocolVersion the protocol version being used
     * @param data the data to wrap, the bytes remaining between its position and limit
     * @param buffer the buffer to write the framed data into
     */
    static void wrapBytesInFrame(ProtocolVersion protocolVersion, ByteBuffer data, ByteBuffer buffer) {
        // Unlike writeMessageToBuffer, adds no extra byte: the frame length is exactly
        // data.remaining().
        buffer.put(framePrefix(protocolVersion));
        writeWSFrameLength(buffer, data.remaining());
        buffer.put(data);
    }

    /**
     * Protocols later than version 4 use binary frames; older ones use text frames.
     */
    private static byte framePrefix(ProtocolVersion protocolVersion) {
        // Prefix is FIN + Frame Command
        return protocolVersion.isLaterThan(ProtocolVersion.PROTOCOL_4_VERSION)
            ? WebSocketConstants.BINARY_FRAME_PREFIX
            : WebSocketConstants.TEXT_FRAME_PREFIX;
    }

    /**
     * The mask bit is never set and no masking key is written.
     */
    private static void writeWSFrameLength(ByteBuffer buffer, int length) {
        // Write length field, most significant byte first
        if (length < WebSocketConstants.PAYLOAD_LENGTH_SIZE2) {
            // Values below 126 fit in 7 bits, leaving the mask bit clear.
            buffer.put((byte) length);
        } else if (length < 1 << 16) {
            buffer.put(WebSocketConstants.PAYLOAD_LENGTH_SIZE2);
            // For example, 300 is written as 0x7E 0x01 0x2C. Values of 32768 and above become
            // negative shorts, but the bytes are the same unsigned value.
            buffer.putShort((short)length);
        } else {
            buffer.put(WebSocketConstants.PAYLOAD_LENGTH_SIZE8);
            // For example, 70000 is written as 0x7F followed by 8 big-endian bytes.
            buffer.putLong(length);
        }
    }

    private static final class ChannelControlFrameHandler implements ControlFrameHandler {
        /**
         * Volatile because it is set by the creating thread and read by the thread that parses
         * frames.
         */
        private volatile MessageChannelImpl messageChannel;

        @Override
        public void close(int responseCode, ByteBuffer payloadData) {
            // Any close frame closes the channel, whatever its code or payload.
            messageChannel.close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
        }

        void setMessageChannel(WebSocketMessageChannel messageChannel) {
            this.messageChannel = messageChannel;
        }

        @Override
        public void ping(ByteBuffer payloadData) {
            // Only logged; no pong is sent in reply.
            ControlFrameHandler.IGNORE_CONTROL_FRAMES.ping(payloadData);
        }

        @Override
        public void pong(ByteBuffer payloadData) {
            ControlFrameHandler.IGNORE_CONTROL_FRAMES.pong(payloadData);
        }
    }
}
