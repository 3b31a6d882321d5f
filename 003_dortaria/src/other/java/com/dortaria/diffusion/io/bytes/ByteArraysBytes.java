package com.dortaria.diffusion.io.bytes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable implementation of {@link Bytes} that stores its content
 * in multiple byte arrays.
 */
final class ByteArraysBytes extends AbstractBytes {

  /**
   * The content.
   */
  private final List<byte[]> buffers;

  /**
   * The length of the Bytes object.
   */
  private final int length;

  /**
   * Constructor.
   *
   * @param buffers the content of the object.
   */
  public ByteArraysBytes(final List<byte[]> buffers) {
    this.buffers = buffers;
    int total = 0;
    for (final byte[] buffer : buffers) {
      total += buffer.length;
    }
    length = total;
  }

  @Override
  public int length() {
    return length;
  }

  @Override
  public BytesInputStream asInputStream() {
    return new BytesInputStreamImpl();
  }

  @Override
  public String toString() {
    return String.format("[%d bytes in %d buffers]", length, buffers.size());
  }

  /**
   * A bytes input stream that traverses the list of arrays.
   */
  private final class BytesInputStreamImpl extends BytesInputStream {

    /**
     * Index of the current buffer.
     */
    private int bufferIndex = 0;

    /**
     * Position within the current buffer.
     */
    private int position = 0;

    /**
     * Index of the buffer as at the mark position.
     */
    private int markBufferIndex = 0;

    /**
     * Position within buffer as at mark.
     */
    private int markPosition = 0;

    @Override
    public Bytes toBytes() {
      final byte[] cb = currentBuffer();
      if (cb == null) {
        return Bytes.EMPTY_BYTES;
      }
      else {
        final List<byte[]> snapshot =
          new ArrayList<>(buffers.size());
        // Only a partly read current array is copied; later arrays are shared with this object.
        snapshot.add(
          position == 0 ? cb : Arrays.copyOfRange(cb, position, cb.length));
        for (int i = bufferIndex + 1; i < buffers.size(); i++) {
          snapshot.add(buffers.get(i));
        }
        return new ByteArraysBytes(snapshot);
      }
    }

    /**
     * Get a reference to the current buffer. This method automatically
     * moves onto the next buffer if the end of one buffer has been reached.
     *
     * @return the current buffer, or null if there are no remaining bytes.
     */
    private byte[] currentBuffer() {
      // Steps past used-up and empty arrays, once per skipped array, so callers get either an
      // array with an unread byte or null.
      if (bufferIndex >= buffers.size()) {
        return null;
      }
      final byte[] b = buffers.get(bufferIndex);
      assert position <= b.length;
      if (position == b.length) {
        bufferIndex++;
        position = 0;
        return currentBuffer();
      }
      else {
        return b;
      }
    }

    @Override
    public int read() {
      final byte[] cb = currentBuffer();
      if (cb == null) {
        return -1;
      }
      return cb[position++] & 0xff;
    }

    @Override
    public int read(final byte[] target, final int targetOffset, final int length) {
      ArrayUtilities.checkBounds(target, targetOffset, length);
      int written = 0;
      while (written < length) {
        final byte[] cb = currentBuffer();
        if (cb != null) {
          final int n = Math.min(Math.min(
            cb.length - position,
            length - written),
            target.length - targetOffset - written);
          // currentBuffer never returns a used-up array and the loop runs only while written <
          // length, so n is at least 1.
          assert n > 0;
          System.arraycopy(cb, position, target, targetOffset + written, n);
          written += n;
          position += n;
        }
        else {
          // -1 only when nothing was copied; a partial read returns its count, and a zero length
          // returns 0 even at the end.
          if (written == 0) {
            return -1;
          }
          else {
            break;
          }
        }
      }
      return written;
    }

    @Override
    public int read(final ByteBuffer buffer, final int length) {
      int written = 0;
      while (written < length) {
        final byte[] cb = currentBuffer();
        if (cb != null) {
          final int n = Math.min(
            cb.length - position,
            length - written);
          // If the ByteBuffer has less room than n, put throws BufferOverflowException, leaving
          // bytes from earlier passes in the buffer.
          buffer.put(cb, position, n);
          written += n;
          position += n;
        }
        else {
          if (written == 0) {
            return -1;
          }
          else {
            break;
          }
        }
      }
      return written;
    }

    @Override
    public long skip(final long n) {
      long skipped = 0;
      while (skipped < n) {
        final byte[] cb = currentBuffer();
        if (cb != null) {
          final long toSkip = Math.min(cb.length - position, n - skipped);
          skipped += toSkip;
          position += toSkip;
        }
        else {
          break;
        }
      }
      return skipped;
    }

    @Override
    public int available() {
      // Starts from -position so the current array counts only its unread tail, e.g. arrays of 3
      // and 5 bytes with position 1 give -1 + 3 + 5 = 7.
      int result = -position;
      for (int i = bufferIndex; i < buffers.size(); i++) {
        result += buffers.get(i).length;
      }
      return result;
    }

    @Override
    public void mark(final int readAheadLimit) {
      // Both the array index and the offset are saved; readAheadLimit is ignored since no array is
      // ever dropped.
      markBufferIndex = bufferIndex;
      markPosition = position;
    }

    @Override
    public void reset() {
      bufferIndex = markBufferIndex;
      position = markPosition;
    }

  }

}
