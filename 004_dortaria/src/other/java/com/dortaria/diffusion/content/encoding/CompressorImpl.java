/*
 * Compresses and decompresses whole byte arrays with this thread's zlib helper, passing empty
 * arrays through unchanged.
 */
package com.dortaria.diffusion.content.encoding;

import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * The implementation of {@link Compressor}.
 *
 */
public final class CompressorImpl implements Compressor {

  @Override
  public byte[] compress(byte[] bytes) throws IOException {
    if (bytes.length == 0) {
      return bytes;
    }
    byte[] compressedBytes =
        ZlibCompression.forThread().compress(bytes, 0, bytes.length).toByteArray();
    // Compression is kept only if it shrinks the data: a 10-byte input whose deflated form is 18
    // bytes comes back as the original 10 bytes.
    if (compressedBytes.length >= bytes.length) {
      return bytes;
    }
    return compressedBytes;
  }

  @Override
  public byte[] decompress(byte[] bytes) throws IOException {
    if (bytes.length == 0) {
      return bytes;
    }
    try {
      return ZlibCompression.forThread().decompress(bytes, 0, bytes.length).toByteArray();
    } catch (DataFormatException e) {
      throw new IOException("Failed to decompresss content", e);
    }
  }
}
