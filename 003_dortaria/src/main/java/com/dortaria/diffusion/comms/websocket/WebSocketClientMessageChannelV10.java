package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

import java.nio.ByteBuffer;

/**
 * A message channel for Web Socket version 10 communications.
 *
 */
public class WebSocketClientMessageChannelV10
    extends WebSocketClientMessageChannel {

    /**
     * Construct.
     *
     * @param newChannel
     *            - The channel that the messages are being sent on
     * @param connectionCapabilities
     *            - The connection's capability flags
     * @param messageParser
     *            - The message parser for the connection
     * @param threadLocalBuffers
     *            - thread local buffers.
     */
    public WebSocketClientMessageChannelV10(
        NIOBufferedChannel newChannel,
        ConnectionCapabilities connectionCapabilities,
        MessageParser messageParser,
        ThreadLocalBuffers threadLocalBuffers) {
        super(
            newChannel,
            connectionCapabilities,
            messageParser,
            threadLocalBuffers);
    }

    /**
     * Construct.
     *
     * @param newChannel
     *            - the channel
     * @param connectionCapabilities
     *            - the capabilities
     * @param messageParser
     *            - the parser
     * @param topicAliasMap
     *            - the topic alias map
     */
    public WebSocketClientMessageChannelV10(
        NIOBufferedChannel newChannel,
        ConnectionCapabilities connectionCapabilities,
        MessageParser messageParser,
        TopicAliasMap topicAliasMap) {
        super(
            newChannel,
            connectionCapabilities,
            messageParser,
            topicAliasMap);
    }

    @Override
    public int getPacketOverhead() {
        return 10;
    }

    @Override
    protected MessageBufferUnpacker createMessageBufferUnpacker(
        MessageParser messageParser) {
        return new WebSocketMessageBufferUnpackerV10(messageParser, this);
    }

    @Override
    protected void writeBufferPreamble(ByteBuffer outputBuffer)
        throws Exception {

    }

    @Override
    protected void writeBufferPostamble(ByteBuffer outputBuffer)
        throws Exception {

    }

    static void wrapTextFrame(byte[] data, ByteBuffer buffer) {
        // Write the frame header (FIN + text opcode).
        buffer.put((byte) 0x81);

        // Write the content length. This must use the smallest
        // representation possible.
        final int length = data.length;
        if (length < 0x7E) {
            buffer.put((byte) length);
        }
        else if (length < 0xFFFF) {
            buffer.put((byte) 0x7E);
            buffer.putShort((short) length);
        }
        else {
            buffer.put((byte) 0x7F);
            buffer.putLong(length);
        }

        buffer.put(data);
    }

    @Override
    protected void writeMessageToBuffer(ByteBuffer messageBuffer,
        ByteBuffer outputBuffer,
        boolean first)
        throws MessageException {

        // Get the message payload length from the standard header.
        int length = messageBuffer.getInt() -
            MessageUtils.getMessageLengthSize() - 1;

        // Write the frame header (FIN + text opcode).
        outputBuffer.put((byte) 0x81);

        // Write the content length. This must use the smallest
        // representation possible.
        if (length < 0x7E) {
            outputBuffer.put((byte) length);
        }
        else if (length < 0xFFFF) {
            outputBuffer.put((byte) 0x7E);
            outputBuffer.putShort((short) length);
        }
        else {
            outputBuffer.put((byte) 0x7F);
            outputBuffer.putLong(length);
        }

        // Write the message type.
        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));

        // Write the message payload.
        try {
            messageBuffer.position(MessageUtils.getStaticHeaderLength());
            outputBuffer.put(messageBuffer);
        }
        catch (Throwable ex) {
            throw new MessageException(
                "Error writing Web Socket messages to output buffer",
                ex);
        }
    }
}
