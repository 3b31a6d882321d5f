package com.dortaria.diffusion.content.encoding;

import java.io.IOException;

/**
 * Interface to allow compression and decompression of message content.
 *
 */
public interface Compressor {

  /**
   * Compress the given byte array.
   *
   * @param bytes the content to compress.
   * @return the compressed content.
   * @throws IOException if an error occurs during compression.
   */
  byte[] compress(byte[] bytes) throws IOException;

  /**
   * Decompress the given byte array.
   *
   * @param bytes the content to decompress.
   * @return the decompressed content.
   * @throws IOException if an error occurs during decompression.
   */
  byte[] decompress(byte[] bytes) throws IOException;
}
