/*
 * Splits inbound bytes into WebSocket data frames and hands each unmasked payload to the inherited
 * processMessageInBuffer. unpack walks the buffer frame by frame, reading the frame byte, the
 * length byte, any extended length and mask key, then the payload. A frame whose header or payload
 * has not fully arrived is rewound to its first byte and compacted to the front, so the next read
 * appends the rest behind it. getMessageLength decodes the length field, and
 * getSingleMessageBufferZeroCopy slices the payload out of the input buffer and unmasks it in
 * place.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.comms.buffer.MessageBufferHandler;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;

import java.nio.ByteBuffer;

public final class WebSocketMessageBufferUnpackerV10
    extends MessageBufferUnpacker
{
    /**
     * Length indicator for an 8 byte extended length
     */
    private final static int LENGTH_SIZE8 = 127;

    /**
     * Length indicator for a 2 byte extended length
     */
    private final static int LENGTH_SIZE2 = 126;

    /**
     * Size of the mask
     */
    private final static int MASK_SIZE = 4;

    /**
     * What we see at the start of a frame
     */
    private static byte DATA_FRAME = (byte)0x81;

    /**
     * Convert semi parsed buffers to complete messages
     *
     * @param messageParser A parser that can process a complete ByteBuffer into a message
     * @param messageBufferHandler A handler for the complete messages that are parsed
     */
    public WebSocketMessageBufferUnpackerV10(MessageParser messageParser, MessageBufferHandler messageBufferHandler)
    {
        super(messageParser, messageBufferHandler);
    }

    @Override
    public void unpack(ByteBuffer inputBuffer)
        throws MessageChannelException
    {
        if(!inputBuffer.hasRemaining())
        {
            inputBuffer.clear();
            return;
        }
        boolean hasMoreToDo = false;
        // Starts true on every pass, so any frame that stops short of a full payload leaves the
        // loop with its bytes kept for the next call.
        boolean backoutLastRead = true;
        int markPos = 0;
        do
        {
            backoutLastRead = true;
            hasMoreToDo = false;
            // The start of the current frame, used to rewind when the frame turns out to be
            // incomplete.
            markPos = inputBuffer.position();
            byte b = inputBuffer.get();
            // Every frame must begin with DATA_FRAME; any other first byte ends the channel with
            // PROTOCOL_ERROR.
            if(b != DATA_FRAME)
            {
                throw new MessageChannelException("WS V10 Buffer has no frame byte",
                                                  MessageChannelClosedReason.PROTOCOL_ERROR);
            }
            // If there isn't at least one more byte, there is no way we have a complete message
            if(inputBuffer.remaining() >= 1)
            {
                byte lengthByte = inputBuffer.get();
                // The low seven bits are either the payload length itself (0 to 125) or a marker,
                // 126 or 127, for a 2- or 8-byte extended length.
                byte lengthSize = (byte)(((byte) 0x7f) & lengthByte);

                boolean isMask = false;
                int additionalBytesToSkip = 0;
                // The high bit of the length byte says a 4-byte mask key follows the length field.
                if((lengthByte & 0x80) == 0x80)
                {
                    isMask = true;
                    additionalBytesToSkip = MASK_SIZE;
                }
                if(lengthSize == LENGTH_SIZE2)
                {
                    additionalBytesToSkip += 2;
                }
                else if(lengthSize == LENGTH_SIZE8)
                {
                    additionalBytesToSkip += 8;
                }

                // Here is where we see how much data we have.. If not at least the number of bytes
                // specified, then we abort
                if(inputBuffer.remaining() >= additionalBytesToSkip)
                {
                    // Consumes the extended length bytes, if any, leaving the position at the mask
                    // key or the payload.
                    int messageLength = getMessageLength(inputBuffer, lengthSize);

                    byte[] mask = new byte[MASK_SIZE];
                    if(isMask)
                    {
                        inputBuffer.get(mask);
                    }

                    // We have message, at least. Now lets unmask it
                    if(inputBuffer.remaining() >= messageLength)
                    {
                        // Only a frame whose whole payload is present is consumed; otherwise the
                        // flag stays set and the loop ends.
                        backoutLastRead = false;
                        ByteBuffer singleMessageBuffer = getSingleMessageBufferZeroCopy(inputBuffer,
                                                                                             isMask,
                                                                                             messageLength,
                                                                                             mask);

                        // Process a single message
                        processMessageInBuffer(singleMessageBuffer);
                        // Bytes left after this frame must start another frame, so the loop
                        // continues and checks them for DATA_FRAME.
                        if(inputBuffer.hasRemaining())
                        {
                            hasMoreToDo = true;
                        }
                        else
                        {
                            hasMoreToDo = false;
                        }
                    }
                }
            }
        }
        while(hasMoreToDo);
        // compact moves the incomplete frame to index 0 and leaves the buffer ready for more
        // bytes; clear is used when every byte was consumed.
        if(backoutLastRead)
        {
            inputBuffer.position(markPos);
            inputBuffer.compact();
        }
        else
        {
            inputBuffer.clear();
        }
    }

    /**
     * The slice shares content with the input buffer, so unmasking rewrites the input's own bytes
     * and no payload copy is made; the input position is moved past the payload.
     */
    private ByteBuffer getSingleMessageBufferZeroCopy(ByteBuffer inputBuffer,
                                           boolean isMask,
                                           int messageLength,
                                           byte[] mask)
    {
        // We now have a buffer that can be unmasked
        ByteBuffer singleMessageBuffer = inputBuffer.slice();
        // The slice starts at position 0, so limit messageLength covers exactly this frame's
        // payload.
        singleMessageBuffer.limit(messageLength);
        inputBuffer.position(inputBuffer.position() + messageLength);

        if(isMask)
        {
            int count = 0;
            for(int i = 0; i < messageLength; i++)
            {
                byte m = singleMessageBuffer.get(i);
                // count always equals i, so byte i is XORed with mask[i % 4]; byte 5, for example,
                // uses mask[1].
                m = (byte)(m ^ mask[(count++) % MASK_SIZE]);
                singleMessageBuffer.put(i, m);
            }
        }
        return singleMessageBuffer;
    }

    /**
     * Returns the 7-bit length as it stands, unless it is a 126 or 127 marker, in which case the
     * extended field that follows is read.
     */
    private int getMessageLength(ByteBuffer inputBuffer, byte lengthSize)
        throws MessageChannelException
    {
        int messageLength = lengthSize;

        if(lengthSize == (byte)126)
        {
            // Reads a big-endian unsigned 16-bit value; the bytes 0x01 0x00 give 256.
            messageLength=inputBuffer.get()&0xff;
            messageLength <<= 8;
            messageLength|=inputBuffer.get()&0xff;
        }
        else if(lengthSize == (byte)127)
        {
            long extendedLength = 0;
            for(int i = 0; i < 8; i++)
            {
                extendedLength <<= 8;
                extendedLength |= inputBuffer.get()&0xff;
            }
            // A 64-bit length with its top bit set reads as negative; it is rejected, as is any
            // length at or above the configured maximum, before the cast to int.
            if(extendedLength < 0 || extendedLength >= DiffusionVM.INSTANCE.getMaximumMessageSize())
            {
                throw new MessageChannelException("WebSocket data frame [" + extendedLength +
                                                  "] too large for max message size [" +
                                                  DiffusionVM.INSTANCE.getMaximumMessageSize() + "]",
                                                  MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
            }
            messageLength = (int)extendedLength;
        }
        return messageLength;
    }
}
