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
 * Unpacks messages that each end with a 0xFF or 0x08 byte. The first byte of each message is a
 * header and is dropped before parsing.
 */
public final class WebSocketMessageBufferUnpacker
    extends MessageBufferUnpacker
{
    private static final Logger LOG = LoggerFactory.getLogger(WebSocketMessageBufferUnpacker.class);

    /**
     * Convert semi parsed buffers to complete messages
     *
     * @param messageParser A parser that can process a complete ByteBuffer into a message
     * @param messageBufferHandler A handler for the complete messages that are parsed
     */
    public WebSocketMessageBufferUnpacker(MessageParser messageParser, MessageBufferHandler messageBufferHandler)
    {
        super(messageParser, messageBufferHandler);
    }

    /**
     * Unpack a ByteBuffer into its messages
     * @param inputBuffer The input buffer
     */
    @Override
    public void unpack(ByteBuffer inputBuffer)
        throws MessageChannelException
    {
        if(!inputBuffer.hasRemaining())
        {
            inputBuffer.clear();
            return;
        }
        boolean finished = false;
        while(!finished)
        {
            // We read all the remaining bytes
            if(inputBuffer.position() == inputBuffer.limit())
            {
                // Make sure we are back to eof state
                inputBuffer.limit(inputBuffer.capacity());
                return;
            }
            // Go through the remaining bytes to find the message separator
            byte b = inputBuffer.get();
            // Bytes are scanned one at a time until a terminator is found.
            if(b != (byte)0xFF && b != (byte)0x08)
            {
                continue;
            }
            int oldLimit = inputBuffer.limit();

            // This is checked before the limit changes. It decides between clearing the buffer and
            // compacting it.
            boolean hasMoreToProcess = inputBuffer.hasRemaining();

            // Restricts the window to the bytes before the terminator, starting at index zero. For
            // example, a terminator at index 5 exposes bytes 0 to 4.
            inputBuffer.limit(inputBuffer.position() - 1);
            inputBuffer.flip();
            // An empty message between terminators underflows here. Unpacking then stops with the
            // buffer left as it is.
            try
            {
                // Remove header bit
                inputBuffer.get();
            }
            catch(BufferUnderflowException e)
            {
                if(LOG.isWarnEnabled())
                {
                    LOG.warn("Web socket message buffer underflow on buffer {}", inputBuffer, e);
                }
                return;
            }

            processMessageInBuffer(inputBuffer);
            // Skip the one past this one

            if(!hasMoreToProcess)
            {
                finished = true;
                inputBuffer.clear();
            }
            else
            {
                // The get consumes the byte at the current position, the terminator once the
                // message bytes are read. Compact moves the rest to index zero, and flip exposes
                // it for the next pass.
                inputBuffer.limit(oldLimit);
                if(b == (byte)0xFF || b == (byte)0x08)
                {
                    inputBuffer.get();
                }
                inputBuffer.compact();
                inputBuffer.flip();
            }
        }
    }
}
