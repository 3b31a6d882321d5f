package com.dortaria.diffusion.io.bytes;

import java.io.OutputStream;

/**
 * Close cousin of {@link Bytes}: a stream used to write arrays of bytes to.
 *
 */
public abstract class BytesOutputStream extends OutputStream {

  /**
   * Converts this OutputStream to a Bytes object. This method may be
   * invoked after {@link #close()} to terminate the stream.
   *
   * @return the Bytes object representing the current contents of the stream.
   */
  public abstract Bytes toBytes();

}
