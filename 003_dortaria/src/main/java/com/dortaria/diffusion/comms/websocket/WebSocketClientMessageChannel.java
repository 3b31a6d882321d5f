/*
 * Frames outbound messages for version 4 WebSocket clients on top of the inherited TCP message
 * channel. Each send copies one message into a new buffer as byte 0, the message type, the bytes
 * after the static header, then byte 255. prepareMessageBufferForSending is final and always runs
 * preamble, message, then postamble. Subclasses such as WebSocketClientMessageChannelV10 change
 * the framing only through getPacketOverhead and the three write methods. Inbound bytes are
 * unpacked by a WebSocketMessageBufferUnpacker given this channel.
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
 * A message channel for Web Socket version 4 communications.
 *
 */
public class WebSocketClientMessageChannel extends TCPMessageChannel {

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
    public WebSocketClientMessageChannel(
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
    public WebSocketClientMessageChannel(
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

    /**
     * The two framing bytes: the leading 0 and the trailing 255.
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

    /**
     * Sized at limit plus overhead. The output is 1 start byte, 1 type byte, the limit minus the
     * static header, and 1 end byte, which fits whenever the static header is at least one byte
     * long.
     */
    @Override
    final protected ByteBuffer prepareMessageBufferForSending(
        ByteBuffer buffer)
        throws Exception {

        final ByteBuffer newBuffer = ByteBuffer.allocate(
            buffer.limit() + getPacketOverhead());

        writeBufferPreamble(newBuffer);
        writeMessageToBuffer(buffer, newBuffer, true);
        writeBufferPostamble(newBuffer);

        newBuffer.flip();

        return newBuffer;
    }

    @Override
    protected void writeBufferPreamble(ByteBuffer outputBuffer)
        throws Exception {

        outputBuffer.put((byte) 0);
    }

    /**
     * Adds the framing bytes to the inherited space figure and removes the static header, which is
     * never copied to the output.
     */
    @Override
    protected int messageSpace(ByteBuffer messageBuffer) {
        return super.messageSpace(messageBuffer) + getPacketOverhead() -
            MessageUtils.getStaticHeaderLength();
    }

    @Override
    protected void writeMessageToBuffer(
        ByteBuffer messageBuffer,
        ByteBuffer outputBuffer,
        boolean first)
        throws MessageException {
        // Byte 8 precedes every message except the first in an output buffer;
        // prepareMessageBufferForSending always passes true.
        if (!first) {
            outputBuffer.put((byte) 8);
        }

        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));

        // Copies by absolute index, so messageBuffer's position is left unchanged; an overflowing
        // output buffer becomes a MessageException.
        int i = MessageUtils.getStaticHeaderLength();

        while (i < messageBuffer.limit()) {
            try {
                outputBuffer.put(messageBuffer.get(i));
                i++;
            }
            catch (Throwable ex) {
                throw new MessageException(
                    "Error writing Web Socket messages to" +
                        " output buffer",
                    ex);
            }
        }
    }

    @Override
    protected void writeBufferPostamble(ByteBuffer outputBuffer)
        throws Exception {

        outputBuffer.put((byte) 255);
    }
}
