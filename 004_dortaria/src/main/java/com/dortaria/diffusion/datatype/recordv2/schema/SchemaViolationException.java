package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Thrown when a schema is broken by a value or a definition.
 */
public class SchemaViolationException extends RuntimeException {

    private static final long serialVersionUID = -1572649318733560713L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public SchemaViolationException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the cause
     */
    public SchemaViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
