package com.dortaria.diffusion.datatype.recordv2.schema;

/**
 * Thrown when a schema cannot be parsed.
 */
public class SchemaParseException extends RuntimeException {

    private static final long serialVersionUID = 4221873602941846370L;

    /**
     * Constructor.
     *
     * @param message the message
     */
    public SchemaParseException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause the cause
     */
    public SchemaParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
