package com.dortaria.diffusion.comms.connection;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Exception representing connection-related problems.
 */
@Immutable
public class ConnectionException extends IOException {

  /** Serial version UID. */
  private static final long serialVersionUID = -7680610733699050246L;

  /** Negative response details. */
  private final ConnectionResponse response;

  /**
   * Constructor for unexpected exceptions not containing a response code.
   *
   * @param message
   *          Exception message
   * @param throwable
   *          Exception underlying cause
   */
  public ConnectionException(String message, Throwable throwable) {
    super(message, throwable);

    // With no response, getMessage returns only the detail text, which may be null.
    this.response = null;
  }

  /**
   * Constructor for unexpected exceptions not containing a response code.
   *
   * @param message
   *          Exception message
   */
  public ConnectionException(String message) {
    super(message);

    this.response = null;
  }

  /**
   * Constructor for client exception, containing the server response.
   *
   * @param response
   *          Connection response
   * @param message
   *          Exception message
   */
  public ConnectionException(ConnectionResponse response, String message) {
    super(message);

    this.response = response;
  }

  /**
   * Retrieves the connection response details.
   *
   * @return The connection response details or {@code null} if unavailable
   */
  public ConnectionResponse getConnectionResponse() {
    return response;
  }

  @Override
  public String getMessage() {
    final String detail = super.getMessage();

    if (response != null) {
      // With a response, the text is the code's message, followed by " - " and the detail when
      // there is one. For example, code text X with detail Y gives "X - Y".
      final String message = response.getCode().getMessage();

      if (detail != null) {
        return message + " - " + detail;
      } else {
        return message;
      }
    } else {
      return detail;
    }
  }
}
