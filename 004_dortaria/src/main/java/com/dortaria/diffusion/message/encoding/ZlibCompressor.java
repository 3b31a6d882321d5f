package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

import java.nio.ByteBuffer;

import net.jcip.annotations.ThreadSafe;

/**
 * A convertor that uses ZLib to compress buffers.
 * 
 */
@ThreadSafe
final class ZlibCompressor {
    /**
     * Compress the data.
     * 
     * @param input
     *            data buffer to compress
     * 
     * @return The compressed bytes, or {@code null} if compression does not reduce the size
     */
    public IBytes convert(final ByteBuffer input) {
        int dataLength = input.remaining();
        IBytesOutputStream compressed = ZlibCompression.forThread()
                .compress(input.array(), input.arrayOffset() + input.position(), dataLength);

        if (compressed.length() >= dataLength) {
            // Compression occurred but the message did not get smaller
            return null;
        }

        return compressed.toBytes();
    }
}
