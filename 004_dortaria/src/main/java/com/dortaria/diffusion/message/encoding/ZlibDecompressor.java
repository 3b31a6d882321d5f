package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import net.jcip.annotations.ThreadSafe;

/**
 * A convertor that uses ZLib to decompress buffers.
 * 
 */
@ThreadSafe
final class ZlibDecompressor {
    /**
     * Decompress the data.
     * 
     * @param  input                           buffer containing data to convert
     * 
     * @return                                 A buffer holding the decompressed data
     * @throws ParseMessageException
     */
    public ByteBuffer convert(final ByteBuffer input) throws ParseMessageException {
        byte[] bytes = new byte[input.remaining()];
        input.get(bytes);

        // Process data
        final IBytes decompressedBytes;
        try {
            decompressedBytes = ZlibCompression.forThread().decompress(bytes, 0, bytes.length);
        } catch (DataFormatException e) {
            throw new ParseMessageException("Failed to decompress message", e);
        }

        // Copy the decompressed data into a new buffer
        ByteBuffer decompressed = ByteBuffer.allocate(decompressedBytes.length());
        decompressedBytes.copyTo(decompressed);
        decompressed.position(0);
        return decompressed;
    }
}
