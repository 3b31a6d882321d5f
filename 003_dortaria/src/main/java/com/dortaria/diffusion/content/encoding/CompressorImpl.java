/*
 * Deflate-compresses and inflates whole byte arrays in memory; compress keeps its result only when
 * it is smaller than the input, and both methods return an empty array unchanged.
 */
package com.dortaria.diffusion.content.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Implements compression for all content-like objects. These are all treated as bags of bytes and hence can
 * be handled in the same way.
 *
 */
public final class CompressorImpl implements Compressor {

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.content.encoding.Compressor#compress(byte[])
     */
    @Override
    public byte[] compress(byte[] bytes) throws IOException {

        if (bytes.length == 0) {
            return bytes;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
        DeflaterOutputStream dos = new DeflaterOutputStream(baos);
        dos.write(bytes);
        dos.flush();
        // Closing finishes the deflater and writes its remaining output, so the buffer is read
        // only afterwards.
        dos.close();

        byte[] compressedBytes = baos.toByteArray();
        // Output no shorter than the input is dropped: a 5-byte input that deflates to 13 bytes
        // comes back as those 5 bytes.
        if (compressedBytes.length >= bytes.length) {
            return bytes;
        }
        else {
            return compressedBytes;
        }

    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.content.encoding.Compressor#decompress(byte[])
     */
    @Override
    public byte[] decompress(byte[] bytes) throws IOException {

        if (bytes.length == 0) {
            return bytes;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        InflaterInputStream iis = new InflaterInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length * 2);

        int i;
        try {
            // Bytes are copied one at a time until end of stream, and the finally block closes the
            // inflater even when corrupt input makes read throw.
            while ((i = iis.read()) != -1) {
                baos.write((byte) i);
            }
        }
        finally {
            iis.close();
        }
        byte[] decompressedBytes = baos.toByteArray();
        baos.close();
        return decompressedBytes;

    }

}
