package com.dortaria.diffusion.content.metadata;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when metadata encoding or decoding fails.
 *
 */
public class MetadataCodecException extends CheckedDiffusionException {

  /**
   * Fixed serial version for Java serialization; change it only when the serialized form changes
   * incompatibly.
   */
  private static final long serialVersionUID = 7192344117188387767L;

  /**
   * Constructor.
   *
   * @param cause the underlying cause.
   */
  public MetadataCodecException(Throwable cause) {
    // Keeps the underlying failure as the cause so encode and decode errors stay traceable.
    super(cause);
  }

  /**
   * Constructor.
   *
   * @param message description.
   */
  public MetadataCodecException(String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param message description.
   * @param cause the underlying cause.
   */
  public MetadataCodecException(String message, Throwable cause) {
    super(message, cause);
  }
}
