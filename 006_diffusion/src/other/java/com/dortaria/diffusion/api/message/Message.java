package com.dortaria.diffusion.api.message;

import java.util.List;

/**
 * A message is a piece of data.
 *
 */
public interface Message {
    /** The message header delimiter. */
    byte MESSAGE_SEPARATOR = 0;

    /** The message header delimiter character. */
    char MESSAGE_SEPARATOR_CHAR = '\u0000';

    /** The record delimiter. */
    byte RECORD_DELIMITER = 1;

    /** The record delimiter character. */
    char RECORD_DELIMITER_CHAR = '\u0001';

    /** The record delimiter character as a String. */
    String RECORD_DELIMITER_STRING = Character.toString(RECORD_DELIMITER_CHAR);

    /** The field delimiter. */
    byte FIELD_DELIMITER = 2;

    /** The field delimiter character. */
    char FIELD_DELIMITER_CHAR = '\u0002';

    /** The field delimiter character as a String. */
    String FIELD_DELIMITER_STRING = Character.toString(FIELD_DELIMITER_CHAR);

    /** The empty field marker. */
    byte EMPTY_FIELD = 3;

    /** The empty field marker character. */
    char EMPTY_FIELD_CHAR = '\u0003';

    /** The empty field marker character as a String. */
    String EMPTY_FIELD_STRING = Character.toString(EMPTY_FIELD_CHAR);

    /** The repeating field marker. */
    byte RECORD_MU = 4;

    /** The repeating field marker. */
    byte FIELD_MU = 5;

    /** List node delimiter. */
    byte LIST_DELIMITER = 6;

    /** The list node delimiter character. */
    char LIST_DELIMITER_CHAR = '\u0006';

    /** The list node delimiter character as a String. */
    String LIST_DELIMITER_STRING = Character.toString(LIST_DELIMITER_CHAR);

    // Header functions

    /**
     * Returns if the message is a topic messages, as opposed to control messages held on the message bucket topics and
     * topic ( _MSGBUCKETS and _TOPICS respectively).
     *
     * @return {@code true} if a topic message.
     */
    boolean isTopicMessage();

    /**
     * Sets the message headers as an array of Java {@link String Strings}.
     *
     * @param headers the headers for the message.
     * @throws MessageException if either a null array or a null element is specified.
     */
    void setHeaders(String... headers) throws MessageException;

    /**
     * Sets the message headers as a list of Java {@link String Strings}.
     *
     * @param headers the headers for the message.
     * @throws MessageException if either a null list or a null element is specified.
     */
    void setHeaders(List<String> headers) throws MessageException;

    /**
     * Returns the list of message headers. {@code null} elements within this list are represented by a String with the
     * content "null".
     *
     * @return the list of headers.
     */
    List<String> getHeaders();

    /**
     * Get a single header by index. Returns {@code null} if a null element is requested.
     *
     * @param index the index of the required header.
     * @return the required header.
     */
    String getHeader(int index);

    /**
     * Returns the number of headers in the message.
     *
     * @return the number of headers.
     */
    int size();

    // Content functions

    /**
     * Returns a string representation of the message content. If the content of the message is not unicode, then the
     * {@link com.dortaria.diffusion.api.APIConstants#DEFAULT_CHARSET} will be used.
     * <p>
     * See complementary method {@link #toString(boolean)} for an alternative, byte oriented view of a message
     * value. Calling this method with true specified returns the byte representation of the message value.
     * </p>
     *
     * @return the string representation of the message headers and data.
     */
    @Override
    String toString();

    /**
     * Returns a string representation of the message. This permits testing of delimited messages during development
     * and testing. The message content data is either processed into a byte character or Java character based string,
     * and a verbose or terse representation of the message separators and delimiters.
     * <p>
     * {@code verbose} is an illustrative representation for each type of parsing delimiter and separator. The topic
     * name is always enclosed in angle brackets and each data byte in the message is expressed as "{@code 0x##}".
     * </p>
     * <p>
     * {@code !verbose} (terse) representation for delimiters uses the less significant byte of the first character of
     * each delimiter.
     * </p>
     *
     * @param verbose whether to use a verbose (illustrative) representation of the delimiters and separators.
     * @return the string representation of the message.
     */
    public String toString(boolean verbose);
}
