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
 * A web socket client message channel for framed data
 */
public class WebSocketClientMessageChannelV10 extends WebSocketClientMessageChannel {

    /**
     * Constructor
     */
    public WebSocketClientMessageChannelV10(
            NIOBufferedChannel channel,
            ConnectionCapabilities capabilities,
            MessageParser parser,
            TopicAliasMap topicAliasMap,
            ThreadLocalBuffers threadLocalBuffers) {

        super(
            channel,
            capabilities,
            parser,
            topicAliasMap,
            threadLocalBuffers);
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
        // We do NOT want the start byte here since it exists in the websocket
        // frame prefix instead
    }

    @Override
    protected void writeBufferPostamble(ByteBuffer outputBuffer)
            throws Exception {
        // We do NOT want the end byte here since we send each DMP in it's own
        // WS message
    }

    /**
     * Wraps byte buffer into a websocket frame
     */
    static void wrapBytesInFrame(ByteBuffer data, ByteBuffer buffer) {

        // FIN bit with binary data opcode
        buffer.put((byte) -127);

        // Length of data frame
        writeWSFrameLength(buffer, data.remaining());

        // Output data
        buffer.put(data);
    }

    private static void writeWSFrameLength(ByteBuffer buffer, int length) {

        if (length < 126) {
            buffer.put((byte)length);
        }
        else if (length < 65535) {
            buffer.put((byte) 126);
            buffer.putShort((short)length);
        }
        else {
            buffer.put((byte) 127);
            buffer.putLong(length);
        }
    }

    @Override
    protected void writeMessageToBuffer(
            ByteBuffer messageBuffer,
            ByteBuffer outputBuffer,
            boolean first) throws MessageException {

        // length is minus one because the message type is already added
        int length = MessageUtils.getMessageLength(messageBuffer) -
                MessageUtils.getMessageLengthSize() - 1;

        // Output bytes to start new WS frame
        outputBuffer.put((byte) -127);

        // Output ws frame length
        writeWSFrameLength(outputBuffer, length);

        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));

        // Copy the message into the output buffer without copying the
        // length header.
        int i =
            MessageUtils.getStaticHeaderLength();

        try {
            messageBuffer.position(i);
            outputBuffer.put(messageBuffer);
        }
        catch (Throwable ex) {
            throw new MessageException(
                "Error writing Web Socket messages to output buffer",
                ex);
        }
    }
}
