package com.dortaria.diffusion.io.bytes;

import java.io.IOException;

/**
 * An exception raised by methods in {@link BytesOutputStream} when the stream
 * has been closed.
 *
 */
public class BytesStreamClosedException extends IOException {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

}
