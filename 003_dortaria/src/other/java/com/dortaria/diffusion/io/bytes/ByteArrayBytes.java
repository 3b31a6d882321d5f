package com.dortaria.diffusion.io.bytes;

import java.nio.ByteBuffer;

/**
 * An implementation of {@link Bytes} that keeps the underlying data in a byte
 * array.
 */
public final class ByteArrayBytes extends AbstractBytes {

  /**
   * Buffer containing the data.
   */
  private final byte[] bytes;

  /**
   * Offset to the first byte.
   */
  private final int offset;

  /**
   * Number of bytes of data.
   */
  private final int length;

  /**
   * Creates a Bytes object from a byte array. Note that the value of the byte array is
   * not copied, and the user should take care not to modify it later.
   *
   * @param bytes the byte array.
   */
  public ByteArrayBytes(final byte[] bytes) {
    this(bytes, 0, bytes.length);
  }

  /**
   * Creates a Bytes object from a byte array such that it is initialised with the
   * bytes in the specified region of the byte array. Note that the
   * value of the region is not copied, and the user should take care not to modify
   * it later.
   *
   * @param bytes the byte array.
   * @param offset the offset of the region to use.
   * @param length the length of the region to use.
   */
  public ByteArrayBytes(final byte[] bytes, final int offset, final int length) {
    this.bytes = bytes;
    this.offset = offset;
    this.length = length;
  }

  @Override
  public int length() {
    return length;
  }

  @Override
  public BytesInputStream asInputStream() {
    return new ByteInputStreamImpl();
  }

  /**
   * Implementation of {@link BytesInputStream}.
   */
  private final class ByteInputStreamImpl extends BytesInputStream {

    /**
     * Relative to offset; the array index is offset + position, and position stays within 0 to
     * length.
     */
    private int position = 0;

    private int mark = 0;

    @Override
    public Bytes toBytes() {
      final int remaining = available();
      if (remaining == 0) {
        return Bytes.EMPTY_BYTES;
      }
      else {
        // The slice shares the backing array, so nothing is copied.
        return new ByteArrayBytes(bytes, offset + position, remaining);
      }
    }

    @Override
    public int read(final ByteBuffer buffer, final int length) {
      final int remaining = available();
      if (remaining == 0) {
        return -1;
      }

      final int n = Math.min(length, remaining);
      // If the ByteBuffer has less room than n, put throws BufferOverflowException before position
      // moves.
      buffer.put(bytes, offset + position, n);
      position += n;
      return n;
    }

    @Override
    public int read() {
      // The & 0xff maps a signed byte to 0 to 255, so -1 can only mean the end of the data.
      return available() == 0 ? -1 : (bytes[offset + position++] & 0xff);
    }

    @Override
    public int read(final byte[] target, final int targetOffset, final int length) {
      ArrayUtilities.checkBounds(target, targetOffset, length);

      final int remaining = available();
      // At the end this returns -1 even for a zero length; otherwise a zero length returns 0.
      if (remaining == 0) {
        return -1;
      }

      final int n = Math.min(length, remaining);

      if (n > 0) {
        System.arraycopy(bytes, offset + position, target, targetOffset, n);
        position += n;
      }

      return n;
    }

    @Override
    public long skip(final long n) {
      final long skipped = Math.min(n, available());
      position += skipped;
      return skipped;
    }

    @Override
    public int available() {
      return length - position;
    }

    @Override
    public void mark(final int readAheadLimit) {
      // readAheadLimit is ignored; the mark starts at 0, so reset without mark rewinds to the
      // start.
      mark = position;
    }

    @Override
    public void reset() {
      position = mark;
    }

  }

}
