package com.dortaria.diffusion.api.client.service;

/**
 * Enumeration of error types that may be returned from a service topic.
 */
public enum ServiceErrorType {

    /**
     * Error type returned when an error occurred processing the service
     * request.
     */
    SERVICE("SRV"),
    /**
     * Error type returned when a duplicate request was received.
     */
    DUPLICATE("DUP"),
    /**
     * Error type returned when the request timed out.
     */
    TIMEOUT("TIM"),
    /**
     * Error type returned when the request was determined to be invalid.
     */
    INVALID("INV"),
    /**
     * Error type returned when user written service code threw an exception.
     */
    USER("USR"),
    /**
     * Error type returned for an unexpected service exception
     */
    UNKNOWN("");

    /**
     * The error code.
     */
    private final String theCode;

    /**
     * Creates a service error type for the given error code.
     */
    private ServiceErrorType(String code) {
        theCode = code;
    }

    /**
     * Get the error code.
     */
    public String getCode() {
        return theCode;
    }

    /**
     * Parse the requested service error type.
     */
    public static ServiceErrorType parse(String code) {
        // Matching ignores case, so "srv" and "Srv" both give SERVICE. A null code matches nothing
        // and, like any unrecognised code, falls through to UNKNOWN, so parse never returns null
        // and never throws.
        if (SERVICE.getCode().equalsIgnoreCase(code)) {
            return SERVICE;
        } else if (USER.getCode().equalsIgnoreCase(code)) {
            return USER;
        } else if (DUPLICATE.getCode().equalsIgnoreCase(code)) {
            return DUPLICATE;
        } else if (TIMEOUT.getCode().equalsIgnoreCase(code)) {
            return TIMEOUT;
        } else if (INVALID.getCode().equalsIgnoreCase(code)) {
            return INVALID;
        } else {
            // UNKNOWN is the catch-all here; its own code is never compared.
            return UNKNOWN;
        }
    }
}
