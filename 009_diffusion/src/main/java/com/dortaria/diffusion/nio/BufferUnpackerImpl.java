/*
 * Splits a flipped buffer of back-to-back length-prefixed messages. Each complete message goes to
 * the handler, and any partial tail is left at the start of the buffer, ready for more reading
 * from the channel. Each pass assumes the current message begins at index 0.
 */
package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * Class to handle packed message buffers. Deals with sizing and sending
 * unpacked messages to the handler
 * 
 */
public final class BufferUnpackerImpl implements BufferUnpacker {

    private BufferMessageHandler theHandler = null;

    private int theMessageLengthSize = MessageUtils.getMessageLengthSize();

    private int theStaticHeaderLength =
            MessageUtils.getStaticHeaderLength();

    /**
     * Constructor.
     * 
     * @param handler callback for unpacked message buffers
     */
    public BufferUnpackerImpl(BufferMessageHandler handler) {
        theHandler = handler;
    }

    /**
     * @see com.dortaria.diffusion.nio.BufferUnpacker#unpack(java.nio.ByteBuffer)
     */
    @Override
    public void unpack(ByteBuffer buffer)
        throws InboundMessageException {
        int messageSize = 0;
        boolean finishedProcessing = false;
        while (!finishedProcessing) {
            // Fewer bytes than the length field means the size cannot be read yet.
            if (buffer.limit() >= theMessageLengthSize) {
                messageSize = MessageUtils.getMessageLength(buffer);
                if (messageSize < theStaticHeaderLength) {
                    throw new InboundMessageException("Message length "
                            + messageSize + " less than " + theStaticHeaderLength
                            + " (" + Utils.byteBufferToHex(buffer, 10) + ")");
                } else if (buffer.limit() >= messageSize) {
                    // The handler gets the whole buffer, which may still hold later messages past
                    // messageSize.
                    theHandler.handleBufferMessage(buffer);
                    buffer.position(messageSize);
                    if (!buffer.hasRemaining()) {
                        finishedProcessing = true;
                        buffer.clear();
                    } else {
                        // Compact moves the leftover bytes to index 0 and flip makes them readable
                        // again. For example, limit 30 with a 20-byte message leaves bytes 0 to 9
                        // with limit 10.
                        buffer.compact();
                        buffer.flip();
                    }
                } else if (messageSize > buffer.capacity()) {
                    throw new InboundMessageException("Message of size "
                            + messageSize + " received but inbound buffer size is only "
                            + buffer.capacity() + " ("
                            + Utils.byteBufferToHex(buffer, 10) + ")");
                } else {
                    // For a partial message, position at the data end and limit at capacity let
                    // the next read append the rest.
                    buffer.position(buffer.limit());
                    buffer.limit(buffer.capacity());
                    finishedProcessing = true;
                }
            } else {
                buffer.position(buffer.limit());
                buffer.limit(buffer.capacity());
                finishedProcessing = true;
            }
        }
    }

}
