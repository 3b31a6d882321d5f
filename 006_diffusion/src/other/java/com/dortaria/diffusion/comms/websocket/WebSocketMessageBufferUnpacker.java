package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.buffer.MessageBufferHandler;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks messages framed by end and separator bytes from a buffer and
 * passes each of them on for processing.
 */
public final class WebSocketMessageBufferUnpacker extends MessageBufferUnpacker {
    private static final Logger LOG =
            LoggerFactory.getLogger(WebSocketMessageBufferUnpacker.class);

    /**
     * Constructor. Requires a {@link MessageParser} to parse and handle the
     * messages.
     */
    public WebSocketMessageBufferUnpacker(MessageParser messageParser,
                                          MessageBufferHandler handler) {
        super(messageParser, handler);
    }

    /**
     * Unpacks messages from the buffer that it receives, processing each of
     * them as they're found.
     *
     * @param buffer the buffer to unpack messages from.
     *
     * @throws MessageChannelException if an error occurs during message
     *         processing.
     */
    @Override
    public void unpack(ByteBuffer buffer) throws MessageChannelException {
        if (buffer.hasRemaining()) {

            boolean finishedProcessing = false;
            while (!finishedProcessing) {

                // Stop if empty buffer
                if (!buffer.hasRemaining()) {
                    return;
                }

                // Look for end/separator bytes
                byte b = buffer.get();
                if ((b == -1) ||
                        (b == 8)) {

                    int limit = buffer.limit();

                    boolean moreMessages = buffer.hasRemaining();
                    buffer.limit(buffer.position() - 1);

                    buffer.flip();

                    // Point buffer to message type byte
                    try {
                        buffer.get();
                    }
                    catch (BufferUnderflowException ex) {
                        // No message type due to frame only actually having
                        // stop byte
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Web socket message buffer underflow on buffer {}",
                                         buffer, ex);
                        }
                        return;
                    }
                    processMessageInBuffer(buffer);

                    if (!moreMessages) {
                        finishedProcessing = true;
                        buffer.position(0);
                    }
                    else {
                        // Restore limit, point to next message in buffer
                        buffer.limit(limit);

                        // Skip over [end byte] [start message byte] since this
                        // becomes the type byte of the next message
                        if ((b == -1) ||
                            (b == 8)) {

                            buffer.get();
                        }
                        buffer.compact();
                        buffer.flip();
                    }
                }
            }
        }
        else {
            buffer.position(0);
        }
    }
}
