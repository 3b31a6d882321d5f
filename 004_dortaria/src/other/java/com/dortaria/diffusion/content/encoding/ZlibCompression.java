package com.dortaria.diffusion.content.encoding;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.jcip.annotations.NotThreadSafe;

/**
 * Thread local ZLIB compression.
 *
 */
@NotThreadSafe
public final class ZlibCompression {

  /**
   * One instance per thread, because the deflater, inflater, buffer and output stream are reused
   * across calls without synchronization.
   */
  private static final ThreadLocal<ZlibCompression> THREAD_LOCAL =
      new ThreadLocal<ZlibCompression>() {
        @Override
        protected ZlibCompression initialValue() {
          return new ZlibCompression();
        }
      };

  /**
   * @return the ZlibCompression for this thread.
   */
  public static ZlibCompression forThread() {
    return THREAD_LOCAL.get();
  }

  private final Deflater deflater = new Deflater();
  private final Inflater inflater = new Inflater();
  private final byte[] temporaryBuffer;
  private final IBytesOutputStream bytes = new IBytesOutputStreamImpl();

  ZlibCompression() {
    this(4096);
  }

  ZlibCompression(int temporaryBufferLength) {
    temporaryBuffer = new byte[temporaryBufferLength];
  }

  /**
   * Compress the content of a byte array.
   *
   * @param input the source bytes.
   * @param offset the offset of the content in the source bytes.
   * @param length the length of the content.
   * @return the compressed stream; it is reused by later calls on this instance.
   */
  public IBytesOutputStream compress(byte[] input, int offset, int length) {
    // Clears the previous call's output; the returned stream is shared, so callers must copy it
    // before the next call on this thread.
    bytes.reset();

    try {
      deflater.setInput(input, offset, length);
      // finish() marks all input as supplied, so the loop below drains the whole compressed
      // stream.
      deflater.finish();

      // Each pass yields at most temporaryBuffer.length bytes; e.g. 10000 compressed bytes with
      // the default 4096 buffer take three passes.
      while (!deflater.finished()) {
        int count = deflater.deflate(temporaryBuffer);
        bytes.write(temporaryBuffer, 0, count);
      }
    } finally {
      // Reset in finally so that even a failed call leaves the deflater ready for this thread's
      // next call.
      deflater.reset();
    }

    return bytes;
  }

  /**
   * Decompress the content of a byte array.
   *
   * @param input the source bytes.
   * @param offset the offset of the content in the source bytes.
   * @param length the length of the content.
   * @return the decompressed content; it is reused by later calls on this instance.
   *
   * @throws DataFormatException if the content is not valid compressed data.
   */
  public IBytes decompress(byte[] input, int offset, int length) throws DataFormatException {
    bytes.reset();

    try {
      inflater.setInput(input, offset, length);

      while (!inflater.finished()) {
        int count = inflater.inflate(temporaryBuffer);
        // Inflate returning zero before finished means it needs more input or a dictionary;
        // without this check the loop would spin forever.
        if (count == 0 && !inflater.finished()) {
          throw new DataFormatException("Failed to decompress message");
        }
        bytes.write(temporaryBuffer, 0, count);
      }
    } finally {
      inflater.reset();
    }

    return bytes;
  }
}
