/*
 * Splits a buffer of incoming WebSocket frames into single payloads and passes each one to
 * processMessageInBuffer. Every frame must start with 0x81, after which the length byte, any
 * extended length and any masking key are read. A masked payload is unmasked in place. Complete
 * frames are handled in a loop; a trailing incomplete frame is moved to the front of the buffer
 * with the position just after it, while a fully consumed buffer is left at position 0.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.comms.buffer.MessageBufferHandler;
import com.dortaria.diffusion.comms.buffer.MessageBufferUnpacker;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageParser;

import java.nio.ByteBuffer;

/**
 * This class unzips a stream of Hybi WebSocket frames into a buffer used for
 * DMP framing
 */
public final class WebSocketMessageBufferUnpackerV10 extends MessageBufferUnpacker {

    /**
     * Constructor. Requires a {@link MessageParser} to parse and handle the
     * messages.
     */
    public WebSocketMessageBufferUnpackerV10(
                                          MessageParser messageParser,
                                          MessageBufferHandler handler) {
        super(messageParser, handler);
    }

    @Override
    public void unpack(ByteBuffer buffer) throws MessageChannelException {
        // An empty buffer is reset and nothing is processed.
        if (!buffer.hasRemaining()) {
            buffer.position(0);
            return;
        }

        // foundPartial stays true while the current frame is incomplete. foundCompleteFrameParts
        // is false only after a frame was processed with bytes still remaining, which repeats the
        // loop. For example, a 7-byte frame followed by 3 bytes of the next: the first pass
        // processes the frame, and the second finds a partial frame and keeps those 3 bytes.
        boolean foundPartial, foundCompleteFrameParts;
        int messageStartPosition;
        do {
            foundPartial = true;
            foundCompleteFrameParts = true;

            // Remembered so that an incomplete frame can be kept starting from its first byte.
            messageStartPosition = buffer.position();
            byte frameByte = buffer.get();

            // Check if we have a WS frame
            if (frameByte != -127) {
                throw new MessageChannelException(
                    "WS V10 Buffer has no frame byte",
                    MessageChannelClosedReason.PROTOCOL_ERROR);
            }

            // Check if we have the length byte
            if (buffer.remaining() >= 2) {
                byte lengthByte = buffer.get();
                byte lengthLength = (byte)(lengthByte & 0x7f);

                // Check for mask bit
                boolean hasMask = false;
                int requiredRemaining = 0;
                // The top bit of the length byte is the mask flag; a mask adds four key bytes
                // after any extended length.
                if ((lengthByte & ~0x7f) == -128) {
                    hasMask = true;
                    requiredRemaining += 4;
                }

                if (lengthLength == 126) {
                    requiredRemaining += 2;
                }
                else if (lengthLength == 127) {
                    requiredRemaining += 8;
                }

                // The extended length and the mask must both be present before anything more is
                // read; otherwise the frame counts as partial.
                if (buffer.remaining() >= requiredRemaining) {
                    int messageLength =
                            getMessageLength(buffer, lengthLength);

                    byte[] mask = null;
                    if (hasMask) {
                        mask = new byte[4];
                        buffer.get(mask);
                    }

                    if (buffer.remaining() >= messageLength) {
                        foundPartial = false;
                        ByteBuffer singleMessageBuffer =
                                getSingleMessageBufferZeroCopy(
                                    buffer, hasMask, messageLength, mask);

                        // Found a message so process it
                        processMessageInBuffer(singleMessageBuffer);
                        // Further frames are processed only while bytes remain.
                        foundCompleteFrameParts = !buffer.hasRemaining();
                    }
                }
            }
        } while (!foundCompleteFrameParts);

        if (foundPartial) {
            // Keep the incomplete frame at the start of the buffer
            buffer.position(messageStartPosition);
            buffer.compact();
        }
        else {
            buffer.position(0);
        }
    }

    private ByteBuffer getSingleMessageBufferZeroCopy(
            ByteBuffer buffer, boolean hasMask, int messageLength,
            byte[] mask) {

        // The slice shares content with buffer, so the payload is not copied and unmasking
        // rewrites the received bytes; buffer itself is moved past the payload.
        ByteBuffer singleMessageBuffer = buffer.slice();
        singleMessageBuffer.limit(messageLength);

        buffer.position(buffer.position() + messageLength);

        if (hasMask) {
            int maskIndex = 0;
            for (int i = 0; i < messageLength; ++i) {
                byte maskedByte = singleMessageBuffer.get(i);
                // Each byte is XORed with mask byte i mod 4, cycling through the four key bytes.
                maskedByte = (byte)(maskedByte ^ mask[maskIndex++ % 4]);
                singleMessageBuffer.put(i, maskedByte);
            }
        }

        return singleMessageBuffer;
    }

    private int getMessageLength(ByteBuffer buffer, byte payloadLengthSize)
            throws MessageChannelException {
        int messageLength = payloadLengthSize;
        if (payloadLengthSize == 126) {
            // A length of 126 reads a big-endian 16-bit value, so 0x01 0x2C gives 300; values
            // below 126 are the length itself.
            messageLength = (buffer.get() & 0xff);
            // Combine the high and low bits
            messageLength = (messageLength << 8) | (buffer.get() & 0xff);
        }
        else if (payloadLengthSize == 127) {

            // Read the full 64-bit length
            final long extendedLength = buffer.getLong();

            // The 64-bit length must be non-negative and below the configured maximum message
            // size, which also keeps the int cast below in range.
            if (extendedLength < 0 || extendedLength >= DiffusionVM.INSTANCE
                .getMaximumMessageSize()) {
                throw new MessageChannelException(
                    "WebSocket data frame [" + extendedLength
                        + "] too large for max message size ["
                        + DiffusionVM.INSTANCE.getMaximumMessageSize() + "]",
                    MessageChannelClosedReason.INBOUND_MESSAGE_SIZE_ERROR);
            }
            messageLength = (int) extendedLength;
        }
        return messageLength;
    }
}
