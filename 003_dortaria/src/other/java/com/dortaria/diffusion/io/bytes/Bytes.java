package com.dortaria.diffusion.io.bytes;

/**
 * <p>An immutable type that represents a sequence of bytes. An exemplar of
 * Bytes can have any length, including zero. There is no maximum length.</p>
 *
 * <p>The type is a useful way of storing byte sequences in memory where
 * not all the data is guaranteed to be in contiguous memory.</p>
 */
public interface Bytes {

  /**
   * An instance of Bytes that represents an empty sequence of bytes.
   */
  Bytes EMPTY_BYTES = EmptyBytes.INSTANCE;

  /**
   * Returns the length of this Bytes object in bytes.
   *
   * @return the length.
   */
  int length();

  /**
   * Returns an input stream that can be used to iterate through the
   * bytes.
   *
   * @return a new BytesInputStream.
   */
  BytesInputStream asInputStream();

}
