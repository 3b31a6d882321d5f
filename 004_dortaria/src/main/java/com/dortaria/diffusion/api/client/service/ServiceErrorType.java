package com.dortaria.diffusion.api.client.service;

/**
 * Service error types.
 */
@Deprecated
public enum ServiceErrorType {

  SERVICE("SRV"),
  DUPLICATE("DUP"),
  TIMEOUT("TIM"),
  INVALID("INV"),
  USER("USR"),
  /**
   * Parse never matches this constant by its code. It is only the fallback for unrecognised input.
   */
  UNKNOWN("");

  private final String theCode;

  ServiceErrorType(String code) {
    theCode = code;
  }

  public String getCode() {
    return theCode;
  }

  /**
   * Parses the error type. If the error type is not recognised then an
   * <code>UNKNOWN</code> error is returned.
   * 
   * @param errorType Error type code.
   * @return The parsed error type value.
   */
  public static ServiceErrorType parse(String errorType) {
    // Comparison ignores case. A null errorType fails every comparison and yields UNKNOWN.
    if (SERVICE.getCode().equalsIgnoreCase(errorType)) {
      return SERVICE;
    } else if (USER.getCode().equalsIgnoreCase(errorType)) {
      return USER;
    } else if (DUPLICATE.getCode().equalsIgnoreCase(errorType)) {
      return DUPLICATE;
    } else if (TIMEOUT.getCode().equalsIgnoreCase(errorType)) {
      return TIMEOUT;
    } else if (INVALID.getCode().equalsIgnoreCase(errorType)) {
      return INVALID;
    } else {
      return UNKNOWN;
    }
  }
}
