/*
 * Base class for encoders that convert a message body to another encoding; createResult builds the
 * output by copying the headers, appending the new body and then writing the total length and
 * encoding into the headers.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * A base class from which encoders are derived.
 */
@NotThreadSafe
abstract class AbstractEncoder {
    public abstract ByteBuffer convert(ByteBuffer inputByteBuffer, int headerLength);

    protected static final ByteBuffer createResult(byte encoding, ByteBuffer headers, int headerLength, byte[] body, int bodyLength) {
        int outputMessageSize = headerLength + bodyLength;

        ByteBuffer outputByteBuffer = ByteBuffer.allocate(outputMessageSize);

        // Moves the position and limit of the headers buffer. With headerLength 10 and bodyLength
        // 90, the result holds 100 bytes, its length field is 100 and its position is left at 10,
        // the start of the body.
        headers.position(0);
        headers.limit(headerLength);
        outputByteBuffer.put(headers);

        outputByteBuffer.put(body, 0, bodyLength);

        MessageUtils.setMessageLength(outputByteBuffer, outputMessageSize);
        MessageUtils.setMessageEncoding(outputByteBuffer, encoding);
        outputByteBuffer.position(headerLength);
        return outputByteBuffer;
    }
}
