package com.dortaria.diffusion.exceptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * Generate an unchecked InterruptedException.
 */
public class UncheckedInterruptedException extends UncheckedDiffusionException {
  private static final long serialVersionUID = 824310831336558206L;

  /**
   * Constructor.
   * 
   * @param cause the cause.
   */
  public UncheckedInterruptedException(InterruptedException cause) {
    super("Thread interrupted", cause);
  }

  /**
   * Constructor.
   * 
   * @param cause the cause.
   */
  private UncheckedInterruptedException(InterruptedIOException cause) {
    // Private, so it can only be created through ioException.
    super("Thread interrupted due to IO exception", cause);
  }

  /**
   * React to an InterruptedIOException.
   * 
   * @param e the IO exception
   */
  public static void ioException(IOException e) {
    // SocketTimeoutException is a subclass of InterruptedIOException but marks a timeout, not an
    // interrupt, so it is excluded. Any other IOException returns normally, and the caller must
    // still handle it.
    if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
      throw new UncheckedInterruptedException((InterruptedIOException) e);
    }
  }
}
