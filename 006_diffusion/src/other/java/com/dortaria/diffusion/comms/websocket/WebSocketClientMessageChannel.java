/*
 * Frames outgoing messages for the older WebSocket style: a 0 byte opens a frame, a -1 byte closes
 * it, and a byte of 8 separates further messages in the same frame. Each message is written as its
 * type byte followed by its body, and the rest of its static header is dropped. Incoming bytes are
 * split by WebSocketMessageBufferUnpacker.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

import java.nio.ByteBuffer;

/**
 * A basic WS MessageChannel implementation (pre-Version 10)
 */
public class WebSocketClientMessageChannel extends TCPMessageChannel {

    /**
     * Constructor
     */
    public WebSocketClientMessageChannel(
            NIOBufferedChannel channel,
            ConnectionCapabilities capabilities,
            MessageParser messageParser,
            TopicAliasMap topicAliasMap,
            ThreadLocalBuffers threadLocalBuffers) {

        super(
            channel,
            capabilities,
            messageParser,
            topicAliasMap,
            threadLocalBuffers);
    }

    /**
     * The two bytes are the frame's start byte and end byte.
     */
    @Override
    public int getPacketOverhead() {
        return 2;
    }

    @Override
    protected MessageBufferUnpacker createMessageBufferUnpacker(
            MessageParser messageParser) {
        return new WebSocketMessageBufferUnpacker(messageParser, this);
    }

    @Override
    final protected ByteBuffer prepareMessageBufferForSending(ByteBuffer buffer)
            throws Exception {
        // The bytes written come to limit - static header length + 3. With a limit of 20 and a
        // 5-byte header, that is 18 bytes into a 22-byte buffer.
        ByteBuffer newBuffer = ByteBuffer.allocate(buffer.limit()
                + getPacketOverhead());
        writeBufferPreamble(newBuffer);

        writeMessageToBuffer(buffer, newBuffer, true);

        writeBufferPostamble(newBuffer);
        newBuffer.flip();

        return newBuffer;
    }

    @Override
    protected void writeBufferPreamble(ByteBuffer outputBuffer)
            throws Exception {
        // Start of frame byte
        outputBuffer.put((byte) 0);
    }

    @Override
    protected int messageSpace(ByteBuffer messageBuffer) {
        // Adds the frame overhead to the base calculation and subtracts the static header length,
        // because the header is not sent in full.
        return super.messageSpace(messageBuffer) + getPacketOverhead()
                - MessageUtils.getStaticHeaderLength();
    }

    @Override
    protected void writeMessageToBuffer(
            ByteBuffer messageBuffer,
            ByteBuffer outputBuffer,
            boolean first) throws MessageException {

        // first is true only for the first message in a frame; each later one is preceded by the 8
        // separator.
        if (!first) {
            // Separator between messages in the same frame
            outputBuffer.put((byte) 8);
        }

        // A normal message immediately after the length field
        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));

        // Absolute gets leave messageBuffer's position unchanged. Copying starts after the static
        // header, so only the type byte written above and the body go out. Any failure, such as
        // overflowing the output buffer, becomes a MessageException.
        for (int i = MessageUtils.getStaticHeaderLength();
                i < messageBuffer.limit();
                ++i) {

            try {
                outputBuffer.put(messageBuffer.get(i));
            }
            catch (Throwable ex) {
                throw new MessageException(
                    "Error writing Web Socket messages to output buffer",
                    ex);
            }
        }
    }

    @Override
    protected void writeBufferPostamble(ByteBuffer outputBuffer)
            throws Exception {
        // End of frame byte
        outputBuffer.put((byte) -1);
    }
}
