package com.dortaria.diffusion.exceptions;

/**
 * Base class for all Diffusion checked exceptions.
 * 
 * 
 */
public abstract class CheckedDiffusionException extends Exception {
  /**
   * Unique identifier for serialisation.
   */
  private static final long serialVersionUID = 4951394510035861768L;

  /**
   * Constructor from message and cause.
   * 
   * @param message
   *         The message.
   * @param cause
   *         The cause.
   */
  public CheckedDiffusionException(final String message, final Throwable cause) {
    // Subclasses are checked exceptions, so callers must declare or catch them. Pass the
    // underlying cause to keep its stack trace.
    super(message, cause);
  }

  public CheckedDiffusionException(final Throwable cause) {
    super(cause);
  }

  /**
   * Constructor from message.
   *
   * @param message
   *         The message.
   */
  public CheckedDiffusionException(final String message) {
    super(message);
  }
}
