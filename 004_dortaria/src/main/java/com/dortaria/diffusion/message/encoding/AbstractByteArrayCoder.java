package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

/**
 * Abstract coder, to make a byte array coder
 * 
 */
abstract class AbstractByteArrayCoder {
    /**
     * Encode the buffer
     * 
     * @param input
     * @return The encoded buffer
     */
    public final IBytes encode(final ByteBuffer input) {
        return new ArrayIBytes(doConvert(bufferToArray(input)));
    }

    /**
     * Decode the buffer
     * 
     * @param input
     * @return The decoded buffer
     * @throws ParseMessageException
     */
    public ByteBuffer decode(final ByteBuffer input) throws ParseMessageException {
        ByteBuffer result = ByteBuffer.wrap(doConvert(bufferToArray(input)));
        result.position(0);
        return result;
    }

    private static byte[] bufferToArray(ByteBuffer input) {
        // Duplicate the buffer to prevent the original from being changed
        ByteBuffer bb = input.slice();
        byte[] data = new byte[bb.remaining()];
        bb.get(data, 0, data.length);
        return data;
    }

    protected abstract byte[] doConvert(byte[] data);
}
