package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Abstract base class for decoders.
 *
 */
@NotThreadSafe
abstract class AbstractDecoder {
    private byte[] theOutputBuffer;

    protected final void setOutputBuffer(byte[] buffer) {
        theOutputBuffer = buffer;
    }

    protected final byte[] getOutputBuffer() {
        return theOutputBuffer;
    }

    /**
     * Convert to body message.
     *
     * @param inputByteBuffer
     * @param headerLength
     * @return conversion result, or <code>null</code> if conversion impossible
     * @throws ParseMessageException If something goes wrong.
     */
    public ByteBuffer convert(ByteBuffer inputByteBuffer, int headerLength) throws ParseMessageException {
        // The duplicate leaves the caller's position and limit untouched. It shares the caller's
        // content, so the bytes themselves are not copied here.
        final ByteBuffer input = inputByteBuffer.duplicate();
        try {
            // headerLength must not exceed the input's limit, or this throws
            // IllegalArgumentException.
            input.position(headerLength);
            final byte[] data = new byte[input.remaining()];
            input.get(data);
            final int convertedDataLength = doConvert(data);
            // A result of -1 means the data cannot be converted yet. The finally block still
            // resets the decoder.
            if (convertedDataLength == -1) {
                return null;
            }
            // For example, a 10 byte header and 40 converted bytes give a 50 byte result.
            final int outputMessageSize = convertedDataLength + headerLength;
            final ByteBuffer outputByteBuffer = ByteBuffer.allocate(outputMessageSize);
            // The header is copied from absolute index 0, whatever the input's original position
            // was.
            input.position(0);
            input.limit(headerLength);
            outputByteBuffer.put(input);
            outputByteBuffer.limit(outputMessageSize);
            outputByteBuffer.put(theOutputBuffer, 0, convertedDataLength);
            // The result is left positioned at the start of the body, with the header before it.
            outputByteBuffer.position(headerLength);
            return outputByteBuffer;
        }
        finally {
            // This runs on every exit, including null returns and exceptions, so no state carries
            // into the next call.
            reset();
        }
    }

    /**
     * Converts data.
     * @param data to be converted
     * @return length of converted data in theOutputBuffer or -1 if can't convert yet
     * @throws ParseMessageException if anything goes wrong
     */
    protected abstract int doConvert(byte[] data) throws ParseMessageException;

    /**
     * Reset decoder.
     */
    protected abstract void reset();

}
