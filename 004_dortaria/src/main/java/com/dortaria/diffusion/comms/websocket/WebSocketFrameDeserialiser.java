package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A WebSocket frame deserialiser that delegates message to a wrapped {@link ByteBufferDeserialiser} instance after
 * accounting for the frame.
 * <p>
 * Fragmented frames are also supported.
 *
 */
@Immutable
public final class WebSocketFrameDeserialiser<T>
        extends AbstractByteBufferDeserialiser<T> {
    /**
     * High bit of the second header byte, set when a 4-byte masking key follows the length.
     */
    private static final byte MASK_FLAG = (byte) 0x80;
    /**
     * Limits fragment count relative to maximumMessageSize. With the default 50 and a maximum of
     * 1000, a message of more than 20 fragments is rejected (21 * 50 = 1050 > 1000).
     */
    private static final int FRAGMENT_WEIGHT = Integer.getInteger("diffusion.ws.fragmentweight", 50);

    private final ByteBufferDeserialiser<T> delegate;
    private final int maximumMessageSize;
    private final boolean isClient;

    /**
     * Create a new deserialiser.
     *
     * @param delegate Object to invoke on deserialised message.
     *
     * @param maximumMessageSize If the size of the deserialised message exceeds
     *        this size, a {@link MaxMessageSizeException} is thrown
     * @param isClient The deserialiser reads frames received by a client.
     */
    public WebSocketFrameDeserialiser(
        ByteBufferDeserialiser<T> delegate,
        int maximumMessageSize,
        boolean isClient) {
        this.delegate = delegate;
        this.maximumMessageSize = maximumMessageSize;
        this.isClient = isClient;
    }

    /**
     * Configure with a {@link ControlFrameHandler} to capture control frame data.
     *
     * @param controlFrameHandler receives control frames
     * @return {@link ByteBufferDeserialiser}
     */
    public ByteBufferDeserialiser<T> with(final ControlFrameHandler controlFrameHandler) {
        // Shares this instance's delegate, size limit and client flag; only the control frame
        // handler differs.
        return new AbstractByteBufferDeserialiser<T>() {
            @Override
            public Deserialised<T> doRead(ByteBuffer buffer) throws DeserialisationException {
                return internalRead(buffer, controlFrameHandler);
            }
        };
    }

    @Override
    public Deserialised<T> doRead(ByteBuffer buffer) throws DeserialisationException {
        return internalRead(buffer, ControlFrameHandler.IGNORE_CONTROL_FRAMES);
    }

    @SuppressWarnings("unchecked")
    private Deserialised<T> internalRead(ByteBuffer buffer, ControlFrameHandler controlFrameHandler)
            throws DeserialisationException {

        // Consumes the header and leaves the position at the payload start. Returns null when the
        // whole payload has not arrived yet.
        WebSocketFrameData frame = parseFrame(buffer);
        if (frame == null) {
            return insufficientData();
        }

        // Rejects a continuation frame or an unknown opcode as the start of a message.
        frame.checkInitialOpcode();

        if (!frame.isFin()) {
            return (Deserialised<T>) handleFragment(frame, buffer, controlFrameHandler);
        }

        // Unmasks in place before either the control handler or the delegate sees the payload.
        frame.maskPayload(buffer);

        int oldLimit = buffer.limit();
        // Confines the reader to this frame's payload, so it cannot read into the next frame.
        buffer.limit(frame.nextFrame());

        try {
            if (handleControlFrame(frame.opcode(), buffer, controlFrameHandler)) {
                return discarded();
            } else {
                return delegate.read(buffer);
            }
        } finally {
            // Runs even if the delegate throws. It moves the position to the next frame however
            // much the reader consumed, then restores the limit.
            buffer.position(buffer.limit()).limit(oldLimit);
        }
    }

    private static boolean handleControlFrame(byte opcode, ByteBuffer payloadData, ControlFrameHandler controlFrameHandler)
            throws DeserialisationException {
        switch (opcode) {
            case WebSocketConstants.CLOSE_OPCODE:
                // Reads the 2-byte code first, so the handler's payload starts after it.
                controlFrameHandler.close(readResonseCode(payloadData), payloadData);
                return true;
            case WebSocketConstants.PING_OPCODE:
                controlFrameHandler.ping(payloadData);
                return true;
            case WebSocketConstants.PONG_OPCODE:
                controlFrameHandler.pong(payloadData);
                return true;
            default:
                // Data opcodes go to the delegate.
                return false;
        }
    }

    /**
     * Method handles multiple fragment messages. The concatenated output is
     * routed down the same path as a non-fragmented message.
     * @param first The first frame of the message
     * @param buffer The input buffer
     * @param controlFrameHandler Receives interleaved control frames
     * @return De-serialised message
     * @throws DeserialisationException if the fragments are invalid or too large
     */
    private Object handleFragment(WebSocketFrameData first, ByteBuffer buffer, ControlFrameHandler controlFrameHandler)
            throws DeserialisationException {
        // Also holds interleaved control frames, so frames.size() can exceed fragments.
        List<WebSocketFrameData> frames = new ArrayList<>();
        int combinedLength = first.length();
        int fragments = 1;
        frames.add(first);

        buffer.position(first.nextFrame());

        while (buffer.hasRemaining()) {
            WebSocketFrameData frame = parseFrame(buffer);
            if (frame == null) {
                return insufficientData();
            }
            frames.add(frame);
            // Skips the payload without unmasking it. Payload bytes change only once the FIN
            // continuation arrives, so an incomplete sequence leaves them as received. The buffer
            // ends positioned after the last frame parsed.
            buffer.position(frame.nextFrame());
            byte opcode = frame.opcode();
            if (opcode == WebSocketConstants.CONTINUATION_OPCODE) {
                combinedLength += frame.length();
                fragments++;
                // Counts the first frame's payload and checks after each continuation. The limit
                // is exceeded only when combinedLength > maximumMessageSize.
                if (combinedLength > maximumMessageSize) {
                    throw MaxMessageSizeException.logWithoutStackTrace(
                            "Received fragmented WebSocket data of " + combinedLength
                            + " bytes exceeding the configured maximum message size of " + maximumMessageSize
                            + " bytes");
                }
                // Reject messages split into too many fragments relative to the maximum message size.
                if (fragments > 3 && FRAGMENT_WEIGHT * fragments > maximumMessageSize) {
                    throw new DeserialisationException("Processed fragments exceed allowed complexity: "
                        + combinedLength + " bytes split into " + frames.size() + " fragments");
                }

                // Only a continuation frame can finish the message. A control frame with FIN set
                // does not.
                if (frame.isFin()) {
                    return handleCompleteFragmentList(frames, buffer, controlFrameHandler);
                }
            }
            else if (!isControl(opcode)) {
                // A new text or binary frame cannot start before the fragmented message ends;
                // control frames may appear between fragments.
                throw new DeserialisationException(
                        "A frame of opcode "
                                + Integer.toHexString(opcode)
                                + " has interleaved a fragmented frame message.");
            }
        }

        // The buffer ran out before the final continuation.
        return insufficientData();
    }

    private Object handleCompleteFragmentList(List<WebSocketFrameData> frames, ByteBuffer buffer, ControlFrameHandler controlFrameHandler) throws DeserialisationException {

        // Rebuilds the message from index 0 of the buffer, overwriting frame headers with the
        // concatenated payloads. Each frame has at least 2 header bytes, so the write position
        // stays behind the payload being copied.
        ByteBuffer combinedPayload = buffer.duplicate();
        combinedPayload.position(0);
        ByteBuffer framePayload = buffer.duplicate();

        for (WebSocketFrameData frame: frames) {
            // Control frames are unmasked and dispatched here, in arrival order, only once the
            // whole message is present.
            framePayload.limit(frame.nextFrame()).position(frame.payloadStart());
            frame.maskPayload(framePayload);
            if (!handleControlFrame(frame.opcode(), framePayload, controlFrameHandler)) {
                combinedPayload.put(framePayload);
            }
        }
        // Sets the limit to the combined payload length and the position to 0.
        combinedPayload.flip();
        return delegate.read(combinedPayload);
    }

    private static boolean isControl(int opCode) {
        switch (opCode) {
            case WebSocketConstants.CLOSE_OPCODE:
            case WebSocketConstants.PING_OPCODE:
            case WebSocketConstants.PONG_OPCODE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Wire order: opcode byte, mask bit with the 7-bit length, then any extended length, then any
     * masking key.
     */
    private WebSocketFrameData parseFrame(ByteBuffer buffer) throws DeserialisationException {
        byte frameByte = buffer.get();
        byte lengthAndMask = buffer.get();
        int length = readMessageLength(buffer, (byte) (0x7F & lengthAndMask));
        byte opcode = (byte) (frameByte & 0xF);
        boolean hasMask = (lengthAndMask & MASK_FLAG) != 0;

        int mask = 0;
        if (hasMask) {
            mask = readMask(buffer);
        }

        // Checked after the mask is read, so the position is at the payload start when the frame
        // is built.
        if (buffer.remaining() < length ) {
            return null;
        }

        return new WebSocketFrameData(frameByte, length, opcode, mask, buffer.position());
    }

    private static int readResonseCode(ByteBuffer payloadData) {
        if (payloadData.remaining() >= 2) {
            return payloadData.getShort() & 0xFFFF;
        } else {
            // 1005 is the RFC 6455 code for "no status code present".
            return 1005;
        }
    }

    /**
     * Reads the payload length of a frame, using the extended 16 or 64 bit
     * length where the seven bit length indicates one.
     *
     * @param buffer Input buffer
     * @param lengthLength The seven bit length from the frame header
     *
     * @return the payload length
     * @throws DeserialisationException if an invalid length is encountered
     * @throws MaxMessageSizeException if an excessively long length is encountered
     */
    private int readMessageLength(ByteBuffer buffer, final byte lengthLength)
            throws DeserialisationException {
        long result;

        if (lengthLength == WebSocketConstants.PAYLOAD_LENGTH_SIZE2) {
            // Masking after the cast gives an unsigned 0..65535; for example, bytes 0xFF 0xFF give
            // 65535.
            result = (short)(buffer.getShort()) & 0xFFFF;
        } else if (lengthLength == WebSocketConstants.PAYLOAD_LENGTH_SIZE8) {
            result = buffer.getLong();
            // A 64-bit length with its top bit set reads as negative.
            if (result < 0) {
                throw new DeserialisationException("Invalid length");
            }
        } else {
            result = lengthLength;
        }

        // A frame longer than maximumMessageSize bytes is rejected: with a maximum of 1000, 1000
        // passes and 1001 throws. This also bounds the value for the int cast below.
        if (result > maximumMessageSize) {
            throw MaxMessageSizeException.logWithoutStackTrace(
                    "Received WebSocket data frame of " + result
                    + " bytes exceeding the configured maximum message size of " + maximumMessageSize
                    + " bytes");
        }

        return (int)result;
    }

    /**
     * @param buffer Input buffer
     * @return Mask - utilised in client streams
     * @throws DeserialisationException if a client receives a masked frame
     */
    private int readMask(ByteBuffer buffer) throws DeserialisationException {
        // Only frames sent by a client carry a mask, so a client must reject masked frames.
        if (isClient) {
            // Server frames not masked, only client masks
            throw new DeserialisationException("Received masked message from server");
        }

        return buffer.getInt();
    }

    /**
     * payloadStart and nextFrame() are absolute indexes into the input buffer.
     */
    private static final class WebSocketFrameData {
        private final byte frameByte;
        private final int length;
        private final byte opcode;
        private final int mask;
        private final int payloadStart;

        WebSocketFrameData(byte frameByte, int length, byte opcode, int mask, int payloadStart) {
            this.frameByte = frameByte;
            this.length = length;
            this.opcode = opcode;
            this.mask = mask;
            this.payloadStart = payloadStart;
        }

        int length() {
            return length;
        }

        byte opcode() {
            return opcode;
        }

        int payloadStart() {
            return payloadStart;
        }

        /**
         * For example, payloadStart 6 and length 10 give 16.
         */
        int nextFrame() {
            return payloadStart + length;
        }

        boolean isFin() {
            return (frameByte & WebSocketConstants.FIN_FLAG) != 0;
        }

        void checkInitialOpcode() throws DeserialisationException {
            switch(opcode) {
                // The first frame of a fragmented message may commence with control or data frames.
                case WebSocketConstants.BINARY_FRAME_OPCODE:
                case WebSocketConstants.TEXT_FRAME_OPCODE:
                case WebSocketConstants.CLOSE_OPCODE:
                case WebSocketConstants.PING_OPCODE:
                case WebSocketConstants.PONG_OPCODE:
                    break;
                default:
                    throw new DeserialisationException("A websocket frame ["
                            + Integer.toHexString(frameByte) + "|"
                            + "|" + frameByte + "] with unknown opcode "
                            + Integer.toHexString(opcode) + " was received, likely data corruption");
            }
        }

        void maskPayload(ByteBuffer payloadData) {
            // parseFrame leaves mask at 0 when no masking key is present.
            if (mask != 0) {
                doMaskPayload(payloadData);
            }
        }

        /**
         * lastLong rounds length down to a multiple of 8. For length 13, bytes 0..7 are done as
         * one long and bytes 8..12 one at a time.
         */
        private void doMaskPayload(ByteBuffer payloadData) {
            /*
             * Word-xor masking - maskLong occupying the 64 bits of two successive mask words
             */

            int lastLong = length & ~7;

            if (lastLong > 0) {
                // The payload and the mask long are read in the same byte order, so payload byte k
                // is XORed with mask byte k & 3. Uses absolute indexes, so the position and limit
                // are unchanged.
                payloadData.order(ByteOrder.nativeOrder());
                ByteBuffer maskBuffer = ByteBuffer.allocate(8);
                // The key is written twice, big-endian, so the 8 bytes repeat the 4 key bytes in
                // wire order.
                maskBuffer.putInt(0, mask);
                maskBuffer.putInt(4, mask);
                long maskLong = maskBuffer.order(ByteOrder.nativeOrder()).getLong(0);
                for (int i=payloadStart; i<payloadStart+lastLong; i+=8) {
                    payloadData.putLong(i, payloadData.getLong(i) ^ maskLong);
                }
                // Leaves the buffer big-endian, whatever its order was before.
                payloadData.order(ByteOrder.BIG_ENDIAN);
            }

            for (int i=lastLong; i<length; i++) {
                // Key byte i & 3, most significant byte first. For i = 5 the shift is 16, giving
                // the second key byte.
                byte maskByte = (byte) (mask >> ((8 * (3 - (i & 3)))));
                payloadData.put(payloadStart + i, (byte) (payloadData.get(payloadStart + i) ^ maskByte));
            }

        }
    }
}
