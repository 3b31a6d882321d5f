package com.dortaria.diffusion.client.types;

/**
 *
 * The class Constants is used to hold useful Constants
 * in diffusion.
 *
 */
@Deprecated
public final class Constants {

    private Constants() {
    }

    /**
     * The value of RECORD_DELIMITER.
     */
    public static final byte RECORD_DELIMITER = 0x01;
    /**
     * The char value of RECORD_DELIMITER.
     */
    public static final char RECORD_DELIMITER_CHAR = (char) RECORD_DELIMITER;
    /**
     * The string value of RECORD_DELIMITER.
     */
    public static final String RECORD_DELIMITER_STRING = Character.toString(RECORD_DELIMITER_CHAR);

    /**
     * The value of FIELD_DELIMITER.
     */
    public static final byte FIELD_DELIMITER = 0x02;

    /**
     * The char value of FIELD_DELIMITER.
     */
    public static final char FIELD_DELIMITER_CHAR = (char) FIELD_DELIMITER;
    /**
     * The string value of FIELD_DELIMITER.
     */
    public static final String FIELD_DELIMITER_STRING = Character.toString(FIELD_DELIMITER_CHAR);

    /**
     * The value of EMPTY_FIELD.
     */
    public static final byte EMPTY_FIELD = 0x03;

    /**
     * The char value of EMPTY_FIELD.
     */
    public static final char EMPTY_FIELD_CHAR = (char) EMPTY_FIELD;
    /**
     * The string value of EMPTY_FIELD.
     */
    public static final String EMPTY_FIELD_STRING = Character.toString(EMPTY_FIELD_CHAR);

    /**
     * The value of RECORD_MU.
     */
    public static final byte RECORD_MU = 0x04;
    /**
     * The value of FIELD_MU.
     */
    public static final byte FIELD_MU = 0x05;

    /**
     * The value of LIST_DELIMITER.
     */
    public static final byte LIST_DELIMITER = 0x06;

    /**
     * The char value of LIST_DELIMITER.
     */
    public static final char LIST_DELIMITER_CHAR = (char) LIST_DELIMITER;
    /**
     * The string value of LIST_DELIMITER.
     */
    public static final String LIST_DELIMITER_STRING = Character.toString(LIST_DELIMITER_CHAR);
}
