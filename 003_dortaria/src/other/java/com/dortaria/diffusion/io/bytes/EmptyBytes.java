package com.dortaria.diffusion.io.bytes;

import java.nio.ByteBuffer;

/**
 * An instance of Bytes that contains no byte values. It is substituted
 * for any operation that produces empty results.
 */
final class EmptyBytes extends AbstractBytes {

  /**
   * Representative instance to use.
   */
  public static final EmptyBytes INSTANCE = new EmptyBytes();

  /**
   * Restrict instantiation.
   */
  private EmptyBytes() {
  }

  /**
   * The empty input stream instance.
   */
  private final BytesInputStream emptyStream = new EmptyBytesInputStream();

  @Override
  public int length() {
    return 0;
  }

  @Override
  public BytesInputStream asInputStream() {
    // One stream is shared by every caller, since it has no position or other state to keep apart.
    return this.emptyStream;
  }

  @Override
  public String toString() {
    return "[Empty bytes]";
  }

  /**
   * An implementation of {@link BytesInputStream} that returns no data.
   *
   */
  private final class EmptyBytesInputStream extends BytesInputStream {

    /**
     * Returns -1 even for a zero length, unlike the other streams.
     */
    @Override
    public int read(final ByteBuffer buffer, final int length) {
      return -1;
    }

    @Override
    public Bytes toBytes() {
      // Returns the singleton, so an empty stream never allocates a new Bytes.
      return EmptyBytes.this;
    }

    @Override
    public int available() {
      return 0;
    }

    @Override
    public int read() {
      return -1;
    }

    /**
     * There is no position to save, so mark and reset have nothing to do.
     */
    @Override
    public void mark(final int readAheadLimit) {
      // No-op
    }

    @Override
    public void reset() {
      // No-op
    }
  }

}
