package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * Topic messages are linked to a topic within a chain, a message containing one or more fixed or variable records,
 * fields or just raw data.
 * <P>
 * The {@linkplain Message Message} API supports fields and records defined hierarchically, and can compare and validate
 * the messages content against associated meta data if configured to do so. It also supports recursive fields (a record
 * field being a record of fields etc.)
 * <P>
 * Topic meta data defines a chain of message types, and the {@code DataMessage} is used by applications to create
 * these messages
 * with a sequence of fields. Validation against the meta data takes place each time that the message field data is
 * accessed if the {@linkplain com.dortaria.diffusion.api.config.APIConfig APIConfig} is configured to do so. If
 * field access iterates through a sequence of fields then validation takes place on a field basis, if a message is
 * accessed by setting its fields using an {@link com.dortaria.diffusion.api.data.Converter Converter}, then
 * validation takes place once only at the end of this process within the map method.
 */
public interface DataMessage extends Message {
    /**
     * Returns the charset in use for this message.
     *
     * @return the charset in use
     */
    String getCharset();

    /**
     * Sets the charset to be used for this message.
     *
     * <p>
     * If <code>charset</code> is null or the empty string, then the default platform charset supplied by the JVM will
     * be used.
     * </p>
     *
     * @param charset the name of the charset to use for this message.
     * @throws MessageException if the supplied charset name is not recognised by the underlying JVM.
     */
    void setCharset(String charset) throws MessageException;

    /**
     * Returns the encoding of the message.
     *
     * @return the message encoding
     */
    Encoding getEncoding();

    /**
     * Sets the encoding of the message. This allows a message to be dynamically converted between the available types
     * (when possible). The message type is set to the {@link Encoding#NATIVE_FIXED NATIVE_FIXED} or {@link
     * Encoding#UTF8 UTF8}.
     * <p><b>Native to UTF8 conversion</b></p>
     * <p>When converting a {@link Encoding#NATIVE_FIXED NATIVE_FIXED} message, to {@link Encoding#UTF8 UTF8} each byte
     * of the message is converted to a UTF8 character with the same value. If validation is enabled for the message,
     * then the bytes are all expected to fall within the lower ASCII range, i.e. 0 to 0x7F.</p>
     *
     * <p><b>UTF8 to Native conversion</b></p>
     * <p>When converting a {@link Encoding#UTF8 UTF8} message, to {@link Encoding#NATIVE_FIXED NATIVE_FIXED} each
     * character of the message is converted to a single byte. If validation is enabled for the message, then all the
     * source character are expected to fall within the lower ASCII range, i.e. 0 to 0x7F.</p>
     *
     * @param encoding {@code UTF8} or {@code NATIVE_FIXED}.
     * @throws MessageException if an encoding of {@code NATIVE_VARIABLE} is specified, or if the conversion fails.
     */
    void setEncoding(Encoding encoding) throws MessageException;

    // Raw data functions

    /**
     * Adds a single byte to the message. If the message was previously encoded using {@code UTF8} then, it is
     * converted to {@link Encoding#NATIVE_FIXED NATIVE_FIXED} before the byte is added.
     *
     * @param b the raw byte.
     * @throws MessageException if the message is not a valid state to add bytes to the message.
     */
    void put(byte b) throws MessageException;

    /**
     * Adds a byte array to the message. If the message was previously encoded using {@code UTF8} then, it is converted
     * to {@link Encoding#NATIVE_FIXED NATIVE_FIXED} before the bytes are added.
     *
     * @param bytes the raw bytes.
     * @throws MessageException if the message is not a valid state to add bytes to the message.
     */
    void put(byte[] bytes) throws MessageException;

    /**
     * Adds a byte buffer to the message. If the message was previously encoded using {@code UTF8} then, it is converted
     * to {@link Encoding#NATIVE_FIXED NATIVE_FIXED} before the bytes are added.
     *
     * @param bb the byte buffer.
     * @throws MessageException if the message is not a valid state to add bytes to the message.
     */
    void put(ByteBuffer bb) throws MessageException;

    // Field functions

    /**
     * Adds fields to the message. If the message was previously encoded using {@code NATIVE_FIXED} then, it is
     * converted to {@link Encoding#UTF8 UTF8} before the fields are added.
     *
     * @param fields the fields to be added.
     * @throws MessageException if the message is not a valid state to add fields to the message.
     */
    void put(String... fields) throws MessageException;

    /**
     * Adds fields to the message.
     *
     * @param message another message containing fields to be added.
     * @throws MessageException if the message is not a valid state to add fields to the message.
     */
    void put(DataMessage message) throws MessageException;

    /**
     * Adds a record to the message.
     *
     * @param fields the fields that define a record, which are added as is to the message.
     * @throws MessageException if the message is not a valid state to add a record to the message.
     */
    void putRecord(String... fields) throws MessageException;

    /**
     * Adds a record to the message.
     *
     * @param fields a {@link Collection} containing the fields that define a record.
     * @throws MessageException if the message is not a valid state to add a record to the message.
     */
    void putRecord(Collection<?> fields) throws MessageException;

    /**
     * Adds raw data as a record to the message. Each byte array is copied in to the record as individual fields.
     *
     * @param fields the fields that define a record, which are added to the message.
     * @throws MessageException if the message is not a valid state to add a record to the message.
     */
    void putRecord(byte[]... fields) throws MessageException;

    /**
     * Adds one or more records to the message.
     *
     * @param records the separate records you wish to add to the message.
     * @throws MessageException if the message is not a valid state to add a record to the message.
     */
    void putRecords(Record... records) throws MessageException;

    /**
     * Adds one or more records to the message.
     *
     * @param records a {@link Collection} of the {@link Record}s you wish to add to the message.
     * @throws MessageException if the message is not a valid state to add a record to the message.
     */
    void putRecords(Collection<Record> records) throws MessageException;

    /**
     * Adds one or more fields to the last record in the message. If required a new record will be created to contain
     * the specified fields.
     *
     * @param fields the fields to to add to the current record.
     * @throws MessageException if the message is not a valid state to add a fields to the message.
     */
    void putFields(String... fields) throws MessageException;

    /**
     * Adds one or more fields to the last record in the message. If required a new record will be created to contain
     * the specified fields.
     *
     * @param fields a {@link Collection} of fields to add to the current record.
     * @throws MessageException if the message is not a valid state to add a fields to the message.
     */
    void putFields(Collection<?> fields) throws MessageException;

    /**
     * Adds raw data as one or more fields to the last record in the message. If required a new record will be created
     * to contain the specified fields. Each byte array supplied is added as a separate field to the current record.
     *
     * @param fields the fields to to add to the current record.
     * @throws MessageException if the message is not a valid state to add a fields to the message.
     */
    void putFields(byte[]... fields) throws MessageException;

    // Accessors

    /**
     * Returns the message content as a {@link String}.
     *
     * @return the message content.
     * @throws MessageException if the message cannot be converted.
     */
    String asString() throws MessageException;

    /**
     * Returns the raw message bytes. If the encoding of this message is {@code UTF8} then it is down cast to single
     * byte and the result byte array returned.
     *
     * @return the raw message content.
     * @throws MessageException if the message cannot be converted.
     */
    byte[] asBytes() throws MessageException;

    /**
     * Returns the an encoded {@link ByteBuffer} that contains this messages content. The current
     * {@linkplain #getCharset() charset} is used to perform the encoding.
     *
     * @return the byte buffer.
     * @throws MessageException if the message cannot be converted.
     */
    ByteBuffer asByteBuffer() throws MessageException;

    /**
     * Returns a list of the fields contained within the message. This will default to all the fields within all the
     * records if this is a meta data based message.
     *
     * @return the list of fields.
     * @throws MessageException if the message cannot be converted.
     */
    List<String> asFields() throws MessageException;

    /**
     * Returns a list of the records contained within the message.
     *
     * @return the list of records.
     * @throws MessageException if the message cannot be converted.
     */
    List<Record> asRecords() throws MessageException;

    /**
     * Returns a list of the records contained within the message associated with the provided meta data.
     *
     * @param metaData the meta data used to construct the records.
     * @return the list of records.
     * @throws MessageException if the message cannot be converted.
     */
    List<Record> asRecords(MRecord metaData) throws MessageException;

    // Byte iterator support

    /**
     * Resets the next message byte to index zero.
     *
     * @throws MessageException if the message cannot be converted.
     */
    void rewind() throws MessageException;

    /**
     * Returns the length of this message in bytes.
     *
     * @return the length of the message.
     * @throws MessageException if the message cannot be converted.
     */
    int length() throws MessageException;

    /**
     * Returns true if there is at least one more byte available else false.
     *
     * @return true if there is another byte available else false.
     * @throws MessageException if the message cannot be converted.
     */
    boolean hasRemaining() throws MessageException;

    /**
     * Returns the number of bytes remaining in the message.
     *
     * @return then number of bytes remaining (may be zero).
     * @throws MessageException if the message cannot be converted.
     */
    int remaining() throws MessageException;

    /**
     * Returns the number of bytes available for read (may be zero).
     *
     * @return then number of bytes available.
     * @throws MessageException if the message cannot be converted.
     */
    int available() throws MessageException;

    /**
     * Returns the next byte in the message. If the encoding of this message is {@code UTF8} then it is down cast to
     * single byte and its value returned.
     *
     * @return the next byte in the message.
     * @throws MessageException if the message cannot be converted.
     */
    byte nextByte() throws MessageException;

    /**
     * Reads in the next set of bytes into the byte array. If the encoding of this message is {@code UTF8} then each
     * retrieved character is down cast to single byte before being transferred to the bytes array.
     *
     * @param bytes the buffer into which the data is read.
     * @throws MessageException if the message cannot be converted.
     */
    void nextBytes(byte[] bytes) throws MessageException;

    // Record iterator support

    /**
     * Returns the next record in the message, or null if no more records are available.
     *
     * @return the next record, or null if no more records are available.
     * @throws MessageException if the message cannot be converted.
     */
    Record nextRecord() throws MessageException;

    /**
     * Returns the next record in the message, or null if no more records are available.
     *
     * @param metaData the meta data to use define how the next record is read from the message.
     * @return the next record, or null if no more records are available.
     * @throws MessageException if the message cannot be converted.
     */
    Record nextRecord(MRecord metaData) throws MessageException;

    // Field iterator support

    /**
     * Returns the next field value in the message, or null if no more fields remain.
     *
     * @return the next field value in the message, or null if no more fields remain.
     * @throws MessageException if the message cannot be converted.
     */
    String nextField() throws MessageException;

    // Java object serialiser support

    /**
     * Writes a Java Object to the message. The message encoding must be {@code NATIVE_FIXED} for the object to be
     * successfully written.
     *
     * @param object the Java Object.
     * @throws MessageException if the message encoding is not {@code NATIVE_FIXED}.
     */
    void putObject(Object object) throws MessageException;

    /**
     * Reads an object from the message if one has been written previously. The message encoding must be
     * {@code NATIVE_FIXED} for an object to previously have been written and to be returned.
     *
     * @return the Java object.
     * @throws MessageException if the message encoding is not {@code NATIVE_FIXED}.
     */
    Object nextObject() throws MessageException;

    /**
     * Returns a MessageReader to read fields, bytes, strings, records etc from this message. The MessageReader can be
     * used to operate on the message in a similar way to the {@link java.io.InputStream} API through the use of the
     * rewind(), hasRemaining() and nextXXX() methods.
     *
     * @return the MessageReader.
     * @throws MessageException If a MessageReader cannot be retrieved for the message.
     */
    MessageReader getReader() throws MessageException;

    /**
     * Returns an {@link java.io.InputStream} that can be used to iterate through the bytes of the message. If the
     * {@linkplain #getEncoding() encoding} of this message is {@code UTF8} then it is down cast to single byte and a
     * byte array returned.
     *
     * <p>
     * If this message contains {@code null} then an exception will be thrown.
     * </p>
     *
     * @return the input stream.
     */
    InputStream getInputStream();

    /**
     * Returns an {@link java.io.OutputStream} that can be used to write bytes to this message.
     *
     * @return the output stream.
     */
    OutputStream getOutputStream();
}
