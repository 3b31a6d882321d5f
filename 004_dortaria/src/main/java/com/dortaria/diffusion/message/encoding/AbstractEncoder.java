package com.dortaria.diffusion.message.encoding;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * Abstract base class for encoders.
 *
 */
@NotThreadSafe
abstract class AbstractEncoder {

    /**
     * Convert to body message.
     *
     * @param inputByteBuffer - does not affect input.
     * @param headerLength In inputByteBuffer.
     * @return the result of the conversion
     */
    public abstract ByteBuffer convert(ByteBuffer inputByteBuffer, int headerLength);


    /**
     * Creates a new {@link ByteBuffer} with headers and body concatenated.
     *
     * @param   headers         The encoded headers.
     * @param   headerLength    The header length.
     * @param   body            The encoded body.
     * @param   bodyLength      The body length.
     * @return  The complete encoded message.
     */
    protected static final ByteBuffer createResult(final ByteBuffer headers,
                                                   final int headerLength,
                                                   final byte[] body, final int bodyLength) {

        final int outputMessageSize = headerLength + bodyLength;
        final ByteBuffer outputByteBuffer = ByteBuffer.allocate(outputMessageSize);
        // This changes the caller's headers buffer. The header is always taken from index 0, and
        // headers is left positioned at headerLength.
        headers.position(0);
        headers.limit(headerLength);
        outputByteBuffer.put(headers);
        outputByteBuffer.put(body, 0, bodyLength);
        // The result is not flipped: its position equals its capacity, so it must be flipped or
        // rewound before reading. For example, 8 + 20 bytes gives position 28.
        return outputByteBuffer;
    }

}
