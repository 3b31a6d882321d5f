package com.dortaria.diffusion.io.bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link BytesOutputStream} that stores its bytes in multiple
 * buffers.
 */
public final class BytesOutputStreamImpl extends BytesOutputStream {

  /**
   * List of buffers that stores the bytes so far.
   */
  private final List<byte[]> buffers = new ArrayList<>();

  /**
   * Size of the next buffer to be allocated.
   */
  private int bufferSize;

  /**
   * Growth factor for new buffers.
   */
  private final double growthFactor;

  /**
   * The number of bytes available in the last buffer. This is the
   * number of bytes that can be written without allocating another buffer.
   */
  private int available = 0;

  /**
   * True if the stream has been closed for writing.
   */
  private boolean isClosed;

  /**
   * Constructor.
   */
  public BytesOutputStreamImpl() {
    this(32, 2.0);
  }

  /**
   * Constructor to specify buffer growth parameters.
   *
   * @param firstBufferSize the size of the first buffer.
   * @param growthFactor the factor by which each new buffer should be larger
   * than the previous one.
   */
  BytesOutputStreamImpl(final int firstBufferSize, final double growthFactor) {
    // A size of at least 1 and a factor of at least 1.0 mean every new buffer holds a byte or
    // more, so the write loops always make progress.
    if (firstBufferSize < 1 || growthFactor < 1.0) {
      throw new IllegalArgumentException(String.format("(%s, %s)", firstBufferSize, growthFactor));
    }
    bufferSize = firstBufferSize;
    this.growthFactor = growthFactor;
  }

  /**
   * Get a byte array into which the remaining bytes in this stream can be
   * written. Normally the current buffer is returned, but a new buffer is
   * created if the current buffer is full.
   *
   * @return a byte array.
   * @throws BytesStreamClosedException if the stream has been closed.
   */
  private byte[] bufferForWriting() throws BytesStreamClosedException {
    if (isClosed) {
      throw new BytesStreamClosedException();
    }

    if (available > 0) {
      assert !buffers.isEmpty();
      return buffers.get(buffers.size() - 1);
    }
    else {
      final byte[] newBuffer = new byte[bufferSize];
      buffers.add(newBuffer);
      available = newBuffer.length;
      // The compound assignment truncates the product back to int, e.g. with factor 1.5 sizes go
      // 32, 48, 72; with the default factor they double.
      bufferSize *= growthFactor;
      return newBuffer;
    }
  }

  @Override
  public void write(final int b) throws BytesStreamClosedException {
    final byte[] buffer = bufferForWriting();
    // The next free slot is buffer.length - available, e.g. index 2 in a 32-byte buffer with 30
    // bytes free.
    buffer[buffer.length - available] = (byte) b;
    available--;
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws BytesStreamClosedException {
    ArrayUtilities.checkBounds(b, off, len);
    int remaining = len;
    while (remaining > 0) {
      final byte[] buffer = bufferForWriting();
      // Long arrays spill across as many new buffers as needed; a zero-length write never calls
      // bufferForWriting, so it does not throw on a closed stream.
      final int part = Math.min(remaining, available);
      final int written = len - remaining;
      System.arraycopy(b, off + written, buffer, buffer.length - available, part);
      remaining -= part;
      available -= part;
    }
  }

  @Override
  public void close() {
    isClosed = true;
  }

  @Override
  public Bytes toBytes() {
    final List<byte[]> bs;
    // A closed stream can take no more writes, so its list is handed over directly; while open,
    // the list is copied so later appends cannot show up in the returned snapshot.
    if (isClosed) {
      bs = buffers;
    }
    else {
      bs = new ArrayList<>(buffers);
    }
    if (!bs.isEmpty()) {
      final byte[] lastBuffer = buffers.get(bs.size() - 1);
      // Full arrays are shared, but a partly filled last array is copied down to its written part,
      // e.g. a 64-byte buffer with 10 bytes free becomes a 54-byte copy.
      bs.set(bs.size() - 1, available == 0 ? lastBuffer : Arrays.copyOf(lastBuffer, lastBuffer.length - available));
      // After close the list itself was handed out, so its last array is now trimmed in place;
      // zeroing available stops a later toBytes from trimming it again and keeps the count in
      // toString right.
      if (isClosed) {
        // The last buffer has been trimmed in place
        available = 0;
      }
    }
    return new ByteArraysBytes(bs);
  }

  @Override
  public String toString() {
    int total = 0;
    for (final byte[] buffer : buffers) {
      total += buffer.length;
    }
    return String.format("[%d bytes in %d buffers, %s]",
      total - available, buffers.size(), isClosed ? "CLOSED" : "OPEN");
  }

}
