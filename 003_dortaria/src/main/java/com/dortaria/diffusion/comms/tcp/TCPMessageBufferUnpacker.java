/*
 * Splits received TCP bytes into length-prefixed messages and passes each complete one to
 * processMessageInBuffer. unpack expects the buffer in read mode with data starting at index 0. It
 * handles every complete message, compacting leftovers to the front after each. When a message is
 * incomplete, it returns the buffer to write mode, with position at the data end and limit at
 * capacity, so the next read appends. Prefix and header sizes are read once from MessageUtils at
 * construction.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.comms.buffer.MessageBufferHandler;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

public final class TCPMessageBufferUnpacker extends MessageBufferUnpacker {
    
    /**
     * Captured once, so later changes to the MessageUtils values do not affect this instance.
     */
    private final int theMessageLengthSize;
    private final int theStaticHeaderLength;
    
    public TCPMessageBufferUnpacker(MessageParser messageParser, MessageBufferHandler handler) {
        super(messageParser, handler);
        theMessageLengthSize = MessageUtils.getMessageLengthSize();
        theStaticHeaderLength = MessageUtils.getStaticHeaderLength();
    }

    @Override
    public final void unpack(ByteBuffer buffer) throws MessageChannelException {
        int messageSize = 0;
        
        boolean finishedProcessing = false;
        while (!finishedProcessing) {
            // Too few bytes for the length prefix. With a 4-byte prefix and 2 bytes buffered, the
            // buffer goes back to append mode and waits.
            if (buffer.limit() < theMessageLengthSize) {
                buffer.position(buffer.limit());
                buffer.limit(buffer.capacity());
                finishedProcessing = true;
                
                continue;
            }
            
            // Treated as the whole message length counted from index 0, since it is compared with
            // the limit and used as the next message's start.
            messageSize = MessageUtils.getMessageLength(buffer);
            
            // A length below the static header size cannot be a valid message and ends the channel
            // with a size error.
            if (messageSize < theStaticHeaderLength) {
                throw new MessageChannelException(
                    "Message length "
                    + messageSize
                    + " less than "
                    + theStaticHeaderLength
                    + " ("
                    + Utils.byteBufferToHex(buffer, 10)
                    + ")", 
                    MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
            }
            
            // Here we check if the supplied buffer contains the complete message
            if (buffer.limit() < messageSize) {
                // A message larger than the buffer's capacity can never be completed, so it fails
                // now instead of waiting.
                if (messageSize > buffer.capacity()) {
                    throw new MessageChannelException(
                        "Message of size "
                        + messageSize
                        + " received but inbound buffer size is only "
                        + buffer.capacity()
                        + " ("
                        + Utils.byteBufferToHex(buffer, 10)
                        + ")", 
                        MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
                }
            
                // Incomplete but possible: switch to append mode so the rest of the message
                // arrives after the buffered bytes.
                buffer.position(buffer.limit());
                buffer.limit(buffer.capacity());
                
                finishedProcessing = true;
                
                continue;
            }
            
            processMessageInBuffer(buffer);
            
            // Skips past the processed message. With limit 30 and a 12-byte message, compact moves
            // 18 bytes to indexes 0 to 17, and flip sets limit 18 with position 0 for the next
            // pass.
            buffer.position(messageSize);
            if (!buffer.hasRemaining()) {
                finishedProcessing = true;
                buffer.clear();
            }
            else {
                buffer.compact();
                buffer.flip();
            }
            
        }
    }    
}
