package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.unsafe.UnsafeDirectByteBuffer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for web socket frame reading and writing.
 */
public abstract class AbstractWebSocketFrameCodec<R, M extends Message, T extends Exception> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractWebSocketFrameCodec.class);

    /**
     * Controls whether web socket messages from clients must be masked.
     */
    public static final String REQUIRE_WEBSOCKET_MASK_PROPERTY = "diffusion.connection.websockets.requireMask";
    /**
     * Read once when the class loads.
     */
    private static final boolean REQUIRE_WEBSOCKET_MASK =
        ConfigurationUtils.getBooleanSystemProperty(REQUIRE_WEBSOCKET_MASK_PROPERTY);

    /**
     * Controls whether messages from clients are sent with a zero or random
     * mask. Setting to true will decrease CPU usage on clients.
     */
    public static final String DISABLE_RANDOM_MASK_PROPERTY = "diffusion.connection.websockets.zeroClientMask";

    /**
     * Allows to adjust the handling of message fragments. Every fragment is
     * counted as this many bytes against the maximum message size. As an
     * attacker can create a large number of empty fragments this prevents
     * excessive CPU consumption.
     */
    public static final String FRAGMENT_WEIGHT_PROPERTY = "diffusion.ws.fragmentweight";
    /**
     * Defaults to 50 bytes per fragment.
     */
    private static final int FRAGMENT_WEIGHT =
        ConfigurationUtils.getIntegerSystemProperty(FRAGMENT_WEIGHT_PROPERTY, 50);

    private final Delegate<R, T> delegate;

    /**
     * The maximum allowed message size.
     */
    private final int maximumMessageSize;

    private final boolean isClient;
    private WriteFrameDelegate<M> writeFrameDelegate;

    /**
     * The write strategy is chosen once here; the zero-mask property is read per instance and
     * affects clients only.
     */
    public AbstractWebSocketFrameCodec(Delegate<R, T> delegate, int maximumMessageSize, boolean isClient) {
        this.delegate = delegate;
        this.maximumMessageSize = maximumMessageSize;
        this.isClient = isClient;
        if (!isClient) {
            writeFrameDelegate = this::writeFrameServer;
        } else if (ConfigurationUtils.getBooleanSystemProperty(DISABLE_RANDOM_MASK_PROPERTY)) {
            writeFrameDelegate = this::writeFrameZeroMask;
        } else {
            writeFrameDelegate = this::writeFrameRandomMask;
        }
    }

    /**
     * Output to indicate that the data has been processed successfully but resulted in no output.
     */
    protected abstract R discarded();

    /**
     * Signal that a complete frame could not be read from the buffer.
     */
    protected abstract R insufficientData();

    /**
     * Write a message to a buffer without masking it.
     *
     * @param outputBuffer The {@link ByteBuffer} to write to.
     * @param message The {@link Message} to write.
     * @param connectionInfo The {@link ConnectionInfo}
     */
    protected abstract void writeMessage(ByteBuffer outputBuffer, M message, ConnectionInfo connectionInfo);

    /**
     * Submit the inner ATP frame to the delegate.
     *
     * @param atpFrame The ATP frame to read from.
     * @param overhead  The overhead that should be accounted to the frame, in bytes
     *
     * @return the result of the delegate
     * @throws T
     *             if the delegate throws T
     */
    protected R callDelegate(ByteBuffer atpFrame, int overhead) throws T {
        return delegate.apply(atpFrame, overhead);
    }

    /**
     * Handle a data frame, passing the ATP frame to the inner handler. Framework
     * control frames are handled in situ.
     *
     * @param buffer
     *            A {@link ByteBuffer} set up to provide the data of the frame. The
     *            data should be in the read state (between 0 and
     *            {@link ByteBuffer#limit()}).
     * @param closeFrameHandler
     *            A delegate for handling a close frame. The returned object will
     *            be the return value of {@link #readFrame}.
     * @return The value returned by the inner handler.
     * @throws DeserialisationException
     *             If the WebSocket frame could not be deserialised.
     */
    public final R readFrame(ByteBuffer buffer, IntFunction<R> closeFrameHandler)
        throws DeserialisationException, T {
        // The position is the rewind point. Any underflow resets to it and compacts, so the
        // partial frame moves to the buffer start and can be parsed again once more data arrives.
        final int start = buffer.position();
        try {
            final WebSocketFrameData frame = parseFrame(buffer);
            if (frame == null) {
                buffer.position(start);
                buffer.compact();
                return insufficientData();
            }

            frame.checkInitialOpcode();

            // Fragmented message, reassemble the fragments
            if (!frame.isFin()) {
                return handleFragment(frame, buffer, closeFrameHandler);
            }

            // Unmasking happens only here, after parseFrame has confirmed the whole payload is
            // present.
            frame.maskPayload(buffer);

            final int oldLimit = buffer.limit();
            final int nextFrame = frame.nextFrame();

            buffer.limit(nextFrame);

            final R controlResult = handleControlFrame(frame.opcode(), buffer, closeFrameHandler);
            if (controlResult != null) {
                // Restores the outer limit and steps past the control frame so any following frame
                // can be read.
                buffer.limit(oldLimit).position(nextFrame);
                return controlResult;
            }

            // At this point the position is the payload start, so the overhead is the header size.
            // For example, a short client frame has 2 header bytes plus 4 mask bytes, giving 6.
            return callDelegate(buffer, nextFrame, oldLimit, buffer.position() - start);
        }
        catch (BufferUnderflowException e) {
            buffer.position(start);
            buffer.compact();
            return insufficientData();
        }
    }

    private R callDelegate(ByteBuffer payloadData, int nextFrame, int oldLimit, int frameHeader) throws T {
        final R result = callDelegate(payloadData, frameHeader);

        // This is an identity comparison, so insufficientData() must return the same instance on
        // every call. A frame the delegate cannot use is skipped when more bytes follow it, and
        // otherwise the buffer is cleared.
        if (result == insufficientData()) {
            // Skip over this frame to any subsequent frames in the buffer
            if (nextFrame < oldLimit) {
                payloadData.limit(oldLimit).position(nextFrame);
                return discarded();
            }
            payloadData.clear();
            return insufficientData();
        }
        else {
            payloadData.limit(oldLimit).position(nextFrame);
            return result;
        }
    }

    /**
     * Returns null for data opcodes, so the caller passes the frame to the delegate.
     */
    private R handleControlFrame(
        final byte opcode,
        final ByteBuffer payloadData,
        final IntFunction<R> closeFrameHandler) {
        switch (opcode) {
            case 0x8 :
                return closeFrameHandler.apply(readResponseCode(payloadData));
            case 0x9 :
                LOG.trace("Ignoring PING frame");
                return discarded();
            case 0xA :
                LOG.trace("Ignoring PONG frame");
                return discarded();
            default :
                return null;
        }
    }

    /**
     * Parses fragments without unmasking any of them. On an underflow readFrame rewinds to start
     * and parses the same bytes again, and an XOR mask applied twice would cancel itself out.
     */
    private R handleFragment(
        final WebSocketFrameData firstFragment,
        final ByteBuffer buffer,
        final IntFunction<R> closeFrameHandler) throws DeserialisationException, T {
        // Fragmentation is allowed, reassemble the fragments

        List<WebSocketFrameData> fragments = new ArrayList<>();
        int totalLength = firstFragment.length();
        fragments.add(firstFragment);
        int numFragments = 1;

        buffer.position(firstFragment.nextFrame());

        // Validate the fragments and ensure they are all present
        while (buffer.hasRemaining()) {
            final WebSocketFrameData next = parseFrame(buffer);

            if (next == null) {
                throw new BufferUnderflowException();
            }

            fragments.add(next);
            buffer.position(next.nextFrame());

            final byte opcode = next.opcode();

            // RFC allows control frames to interleave, in which case we must handle them here
            if (opcode == 0x0) {
                // Continuation fragment
                // Fast fail if the fragments exceed the max size
                totalLength += next.length();
                numFragments++;
                if (totalLength > maximumMessageSize) {
                    throw MaxMessageSizeException.logWithoutStackTrace(
                        "Received fragmented WebSocket data of " + totalLength +
                            " bytes exceeding the configured maximum message size of " +
                            maximumMessageSize + " bytes");
                }
                // Charges each fragment FRAGMENT_WEIGHT bytes. With the default 50 and a 1000 byte
                // maximum, a message in more than 20 fragments is rejected even when empty. Up to
                // 3 fragments always pass this check.
                if (numFragments > 3 && FRAGMENT_WEIGHT * numFragments > maximumMessageSize) {
                    throw new DeserialisationException("Processed fragments exceed allowed complexity: " +
                        totalLength + " bytes split into " + fragments.size() + " fragments");
                }
                if (next.isFin()) {
                    // Last fragment received, pass to the delegate
                    return handleCompleteFragmentList(fragments, buffer, closeFrameHandler);
                }
            }
            else if (!isControl(opcode)) {
                throw new DeserialisationException("A frame of opcode " + Integer.toHexString(opcode) + " has " +
                    "interleaved a fragmented frame message.");
            }
        }

        // Not all the data has arrived
        throw new BufferUnderflowException();
    }

    /**
     * Unmasks every parsed frame in arrival order and copies data payloads to the front of the
     * buffer, starting at index 0. A close frame ends processing with its result, while PING and
     * PONG are skipped.
     */
    private R handleCompleteFragmentList(
        final List<WebSocketFrameData> fragments,
        final ByteBuffer buffer,
        final IntFunction<R> closeFrameHandler)
        throws DeserialisationException, T {
        final ByteBuffer payloadData = buffer.duplicate();
        payloadData.position(0);

        // Accumulate the data
        final ByteBuffer fragmentMaskingBuffer = buffer.duplicate();
        for (WebSocketFrameData fragment: fragments) {
            // Mask the fragment
            fragmentMaskingBuffer.limit(fragment.nextFrame())
                .position(fragment.payloadStart());
            fragment.maskPayload(fragmentMaskingBuffer);

            final R controlResult =
                handleControlFrame(fragment.opcode(), fragmentMaskingBuffer, closeFrameHandler);

            if (controlResult != null) {
                if (controlResult == discarded()) {
                    continue;
                }
                // Control frames such as close may result in a return value
                return controlResult;
            }

            payloadData.put(fragmentMaskingBuffer);
        }

        payloadData.flip();

        final int nextFrame = fragmentMaskingBuffer.limit();
        // The overhead counts every byte from index 0 up to the end of the last fragment that is
        // not reassembled payload: headers, masks and control frame payloads.
        return callDelegate(payloadData, nextFrame, buffer.limit(), nextFrame - payloadData.limit());
    }

    private static boolean isControl(int opCode) {
        switch (opCode) {
            case 8 :
            case 9 :
            case 10 :
                return true;
        }
        return false;
    }

    /**
     * Reads the length before the mask, since the mask follows the extended length on the wire,
     * and leaves the position at the payload start. A truncated header throws
     * BufferUnderflowException. A truncated payload returns null.
     */
    private WebSocketFrameData parseFrame(final ByteBuffer buffer) throws DeserialisationException {
        final byte frameByte = buffer.get();
        final byte lengthAndMask = buffer.get();

        // Extract length.
        final int length = readMessageLength(buffer, (byte) (0x7F & lengthAndMask));
        final byte opcode = (byte) (frameByte & 0x0F);
        final int mask = readMask(buffer, lengthAndMask);

        if (buffer.remaining() < length) {
            // Frame is not fully available yet
            return null;
        }

        return new WebSocketFrameData(frameByte, length, opcode, mask, buffer.position());
    }

    private static int readResponseCode(final ByteBuffer payloadData) {
        // A close frame with fewer than two payload bytes reports 1005.
        final int closeResponse;
        if (payloadData.remaining() >= 2) {
            // Strip the unsigned short
            closeResponse = 0xFFFF & payloadData.getShort();
        }
        else {
            // RFC_6455 -- Reserved.
            // indicates that no status code was actually present.
            closeResponse = 1005;
        }
        return closeResponse;
    }

    // Extract the length field from the web socket frame
    private int readMessageLength(final ByteBuffer buffer, byte lengthLength)
        throws DeserialisationException {
        final long result;
        if (lengthLength == 126) {
            // Two byte unsigned value
            // Strip the unsigned short
            result = buffer.getShort() & 0xFFFF;
        }
        else if (lengthLength == 127) {
            // 8 bytes of length
            result = buffer.getLong();
            // We assume no need to support lengths greater than Long.MAX_VALUE
            if (result < 0) {
                throw new DeserialisationException("Invalid length");
            }
        }
        else {
            // 0-125 mean the length of the data
            result = lengthLength;
        }

        // Reject large messages
        if (result > maximumMessageSize) {
            throw MaxMessageSizeException.logWithoutStackTrace(
                "Received WebSocket data frame of " + result +
                    " bytes exceeding the configured maximum message size of " +
                    maximumMessageSize + " bytes");
        }

        return (int) result;
    }

    // If has mask the next 4 bytes will be the mask
    private int readMask(ByteBuffer buffer, byte lengthAndMask)
        throws DeserialisationException {
        // A client must receive unmasked frames. On the server an unmasked frame yields mask 0,
        // and maskPayload then skips it.
        if (isClient) {
            if (hasMask(lengthAndMask)) {
                throw new DeserialisationException("Received masked message from server");
            }
        }
        else {
            if (hasMask(lengthAndMask)) {
                return buffer.getInt();
            }
            else if (REQUIRE_WEBSOCKET_MASK) {
                throw new DeserialisationException("Received unmasked message from client");
            }
        }
        return 0;
    }

    /**
     * Checks if the MSB has been set to indicate that the frame payload is masked.
     *
     * @param lengthAndMaskFlag the length and mask byte of the frame header
     * @return <code>true</code> if the mask flag is set.
     */
    private static boolean hasMask(final byte lengthAndMaskFlag) {
        // The mask flag is the high bit of the second header byte.
        return (lengthAndMaskFlag & ~0x7F) != 0;
    }

    /**
     * Computes the length of a WebSockets-framed message given the length of an ATP message .
     *
     * @see #writeFrame(ConnectionInfo, Message, int, ByteBuffer)
     *
     * @param payloadSize The size of the payload, in bytes
     * @return The size of the wsFrame
     */
    public int wsFrameLength(
        final int payloadSize) {
        final int maskSize = isClient ? 4 : 0;
        if (payloadSize < 0x7E) {
            return payloadSize + 2 + maskSize;
        }
        else if (payloadSize < 0x10000) {
            return payloadSize + 2 + 2 + maskSize;
        }
        else {
            return payloadSize + 2 + 8 + maskSize;
        }
    }


    /**
     * Write an ATP message to a web-sockets frame.
     *
     * The length of the frame can be computed using {@link #wsFrameLength(int)}.
     *
     * @param message
     *            The {@link Message} to write.
     * @param overhead
     *            The size of the message, in bytes.
     * @param outputBuffer the buffer that should be filled with the framed output
     */
    public void writeFrame(
        final ConnectionInfo connectionInfo,
        final M message,
        final int overhead,
        final ByteBuffer outputBuffer) {
        // Single final binary frame
        outputBuffer.put((byte) 0x82);
        writeFrameDelegate.write(connectionInfo, message, overhead, outputBuffer);
    }

    // Server writes without a mask
    private void writeFrameServer(
        final ConnectionInfo connectionInfo,
        final M message,
        final int overhead,
        final ByteBuffer outputBuffer) {
        // Variable size length field to compact small frames
        writeWSFrameLength(outputBuffer, overhead, (byte) 0);
        writeMessage(outputBuffer, message, connectionInfo);
    }

    // Client writes with a random mask
    private void writeFrameRandomMask(
        final ConnectionInfo connectionInfo,
        final M message,
        final int overhead,
        final ByteBuffer outputBuffer) {
        // A fresh mask for every frame.
        final int intMask = ThreadLocalRandom.current().nextInt();
        writeFrameLengthAndMask(outputBuffer, overhead, intMask);
        writeMessageWithMask(outputBuffer, message, connectionInfo, intMask);
    }

    // Client writes with a zero mask
    private void writeFrameZeroMask(
        final ConnectionInfo connectionInfo,
        final M message,
        final int overhead,
        final ByteBuffer outputBuffer) {
        // Sets the mask flag and writes four zero bytes, so the payload can be written without
        // XORing.
        writeFrameLengthAndMask(outputBuffer, overhead, 0);
        writeMessage(outputBuffer, message, connectionInfo);
    }

    private static void writeFrameLengthAndMask(
        final ByteBuffer outputBuffer,
        final int overhead,
        final int intMask) {
        // Write the length with the mask header
        writeWSFrameLength(outputBuffer, overhead, (byte) 0x80);
        outputBuffer.putInt(intMask);
    }

    // Writes the length header for a web socket data frame
    private static void writeWSFrameLength(
        final ByteBuffer buffer,
        final int length,
        final byte maskFlag) {
        if (length < 0x7E) {
            buffer.put((byte) (maskFlag | (byte) length));
        }
        else if (length < 0x10000) {
            buffer.put((byte) (maskFlag | 0x7E));
            buffer.putShort((short) length);
        }
        else {
            buffer.put((byte) (maskFlag | 0x7F));
            buffer.putLong(length);
        }
    }

    void writeMessageWithMask(
        ByteBuffer buffer,
        M message,
        ConnectionInfo connectionInfo,
        int intMask) {

        final int startOffset = buffer.position();
        writeMessage(buffer, message, connectionInfo);
        final int endOffset = buffer.position();

        maskRange(buffer, intMask, startOffset, endOffset);
    }

    /**
     * XOR-masks the bytes at absolute indices [startOffset, endOffset) in place; applying it twice
     * restores the data. The mask phase is fixed at startOffset, so startOffset must be the first
     * payload byte. Bytes before the first 8-byte boundary and after the last one are done singly,
     * and whole words in between.
     */
    private static void maskRange(ByteBuffer buffer, int intMask, int startOffset, int endOffset) {
        final long address;
        if (buffer.hasArray()) {
            address = buffer.arrayOffset();
        }
        else {
            address = UnsafeDirectByteBuffer.getAddress(buffer);
        }

        // Repeat the 32 bit mask across a long
        // Masking is symmetric, so the same operation both masks and unmasks
        final long mask = ((long) intMask << 32) | (intMask & 0xFFFFFFFFL);

        // Apply the mask to one to eight byte at a time. As alignment is an issue we apply to byte at a time at the
        // edges and try to apply long word aligned writes in the middle

        final int startAlignmentOffset = (int) ((address + startOffset) % 8);
        final int endAlignmentOffset = (int) ((address + endOffset) % 8);

        // Leading alignment goes from the start offset until the first alignment, at most 7 bytes
        final int numLeadingUnalignedBytes = (8 - startAlignmentOffset) % 8;
        // Ensure the leading byte writes cannot run past the end offset
        final int alignedBytesStartOffset = Math.min(startOffset + numLeadingUnalignedBytes, endOffset);

        // Write the leading partial word
        maskByteByByte(buffer, mask, startOffset, alignedBytesStartOffset);

        // Trailing alignment goes from the last alignment to the end offset, at most 7 bytes,
        // and never before the start of the aligned chunk
        final int alignedBytesEndOffset = Math.max(endOffset - endAlignmentOffset, alignedBytesStartOffset);

        // Correct the leading mask for when the leading word was partial
        long alignedMask = Long.rotateLeft(mask, 8 * numLeadingUnalignedBytes);

        maskAlignedRegion(buffer, alignedMask, alignedBytesStartOffset, alignedBytesEndOffset);

        // Handle any partial trailing word if the size was not a multiple of 8
        // This cannot touch the previous chunk
        maskByteByByte(buffer, alignedMask, alignedBytesEndOffset, endOffset);
    }

    /**
     * Takes mask bytes from the most significant down, one per buffer byte. Callers pass fewer
     * than 8 bytes, so the shift never goes below zero.
     */
    private static void maskByteByByte(ByteBuffer buffer, long mask, int startOffset, int endOffset) {
        assert endOffset - startOffset < 8;

        int maskOffset = 0;
        for (int i = startOffset; i < endOffset; i++) {
            final byte maskByte = (byte) (0xFF & (mask >> 56 - maskOffset));
            int originalByte = buffer.get(i);
            buffer.put(i, (byte) (originalByte ^ maskByte));
            maskOffset += 8;
        }
    }

    /**
     * Word-sized XOR through absolute getLong/putLong, which leave the position untouched. The
     * mask's bytes run big-endian within the long. Reversing them on little-endian hardware makes
     * memory byte i still meet mask byte i.
     */
    private static void maskAlignedRegion(ByteBuffer buffer, long mask, int startOffset, int endOffset) {
        if (endOffset > startOffset) {
            buffer.order(ByteOrder.nativeOrder());

            // Swap the mask back for little endian platforms
            final long maskLong = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Long.reverseBytes(mask) : mask;

            for (int i = startOffset; i < endOffset; i += 8) {
                buffer.putLong(i, buffer.getLong(i) ^ maskLong);
            }

            // Always restores big-endian order, which the header reads and writes in this class
            // depend on.
            buffer.order(ByteOrder.BIG_ENDIAN);
        }
    }

    @FunctionalInterface
    public interface Delegate<R, T extends Exception> {

        /**
         * Perform processing on the deframed body.
         *
         * @param buffer
         *            A {@link ByteBuffer} set up to provide the remaining data
         *            between the limits.
         * @param frameHeader
         *            The number of bytes used for framing the data.
         * @return The return value of the operation.
         * @throws T
         *             if the operation fails
         */
        R apply(ByteBuffer buffer, int frameHeader)
            throws T;
    }

    // Holds the values for a data frame and allows applying the mask to its message data
    @Immutable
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
         * The index just past this frame's payload, where the next frame's header starts.
         */
        int nextFrame() {
            return payloadStart + length;
        }

        /**
         * FIN is the high bit of the first header byte.
         */
        boolean isFin() {
            return (frameByte & ~0x7F) != 0;
        }

        /**
         * A continuation opcode (0x0) is not accepted as the first frame of a message.
         */
        void checkInitialOpcode() throws DeserialisationException {
            switch (opcode) {
                case 0x1: // UTF-8
                case 0x2: // Binary data, ATP
                case 0x8:
                case 0x9:
                case 0xA:
                    return;
                default:
                    throw new DeserialisationException(
                        "A websocket frame ["+ Integer.toHexString(frameByte) + "||" +frameByte +"] " +
                        "with unknown opcode " + Integer.toHexString(opcode) + " was received, " +
                        "likely data corruption");
            }
        }

        void maskPayload(ByteBuffer payloadData) {
            if (mask != 0) {
                // Apply the mask in place over the data
                maskRange(payloadData, mask, payloadStart, payloadStart + length);
            }
        }
    }

    @FunctionalInterface
    private interface WriteFrameDelegate<M> {
        void write(ConnectionInfo connectionInfo, M message, int messageSize, ByteBuffer outputBuffer);
    }
}
