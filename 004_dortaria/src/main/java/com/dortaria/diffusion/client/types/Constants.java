package com.dortaria.diffusion.client.types;

/**
 * Holds the control bytes that delimit structured record data. Each value from 1 to 6 is distinct,
 * so a reader can tell the markers apart.
 */
public final class Constants {
    /**
     * This is the delimiter that separates structured records.
     */
    public static final byte RECORD_DELIMITER = 1;
    /**
     * The char and String forms carry the same value as the byte (1 gives U+0001), for use with
     * text APIs.
     */
    public static final char RECORD_DELIMITER_CHAR = (char) RECORD_DELIMITER;
    public static final String RECORD_DELIMITER_STRING = Character.toString(RECORD_DELIMITER_CHAR);

    /**
     * This is the delimiter that separates structured record fields.
     */
    public static final byte FIELD_DELIMITER = 2;
    public static final char FIELD_DELIMITER_CHAR = (char) FIELD_DELIMITER;
    public static final String FIELD_DELIMITER_STRING = Character.toString(FIELD_DELIMITER_CHAR);

    /**
     * This byte denotes an empty field.
     */
    public static final byte EMPTY_FIELD = 3;
    public static final char EMPTY_FIELD_CHAR = (char) EMPTY_FIELD;
    public static final String EMPTY_FIELD_STRING = Character.toString(EMPTY_FIELD_CHAR);

    /**
     * Record MU marker byte.
     */
    public static final byte RECORD_MU = 4;

    /**
     * Field MU marker byte.
     */
    public static final byte FIELD_MU = 5;

    /**
     * This is the delimiter that separates values in a list.
     */
    public static final byte LIST_DELIMITER = 6;
    public static final char LIST_DELIMITER_CHAR = (char) LIST_DELIMITER;
    public static final String LIST_DELIMITER_STRING = Character.toString(LIST_DELIMITER_CHAR);

    /**
     * Private so the class is never instantiated.
     */
    private Constants() {
    }
}
