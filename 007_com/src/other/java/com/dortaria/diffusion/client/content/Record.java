package com.dortaria.diffusion.client.content;

import com.dortaria.diffusion.client.content.metadata.MRecord;
import com.dortaria.diffusion.client.content.metadata.MetadataViolationException;

import java.util.Collection;
import java.util.List;

/**
 * An interface that all content originating or being published to diffusion
 * can implement. Instances of this interface are immutable after being built
 * by an associated {@link Builder} or any of several {@link StructuredBuilder}
 * implementations.
 *
 * <P>Once a {@code Builder} or {@code StructuredBuilder} builds (in other
 * words produces) an instance of this interface, that builder is reset by
 * default. Further changes to the builder's state (such as adding fields)
 * affect only the builder's internal state allowing the builder to be an
 * effective builder for derivations based on a shared model.
 *
 * <P>You typically construct {@code Record} instances using an instance of
 * {@link Factory}, such as one obtained via {@link Helper#newRecordFactory()}.
 * However, instances implementing this interface can also be instantiated
 * directly given that the static constants defined by this interface are
 * demonstrated to be aligned.
 *
 * <P>This interface extends {@link Iterable}{@code <String>} to allow
 * enumeration of the fields in this record. Results of iteration are not
 * guaranteed to be in the order that the fields were configured, though order
 * is guaranteed to be stable iff the instance was created by a
 * {@code Builder.}
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface Record extends Iterable<String> {

    /**
     * Use this when lining up records for insertion into content. This ensures
     * any raw ISO-8859-1 encoded byte arrays that you provide, will be put in
     * content without being modified.
     */
    byte RECORD_DELIMITER = 0x01;
    /**
     * The byte-to-char cast sign-extends, so the char equals the byte only while the byte is below
     * 0x80. Here 0x01 becomes U+0001, but a byte of 0x80 would become U+FF80. The byte and the
     * char are both compile-time constants, so their values are copied into every class that uses
     * them. Those classes must be recompiled if the values change.
     */
    char RECORD_DELIMITER_CHAR = (char) RECORD_DELIMITER;
    String RECORD_DELIMITER_STRING = Character.toString(RECORD_DELIMITER_CHAR);

    /**
     * Use this when pulling fields out of records. This ensures any raw
     * ISO-8859-1 encoded byte arrays that you provide, will always be put in
     * content without being modified.
     */
    byte FIELD_DELIMITER = 0x02;
    /**
     * As with the record delimiter, 0x02 is below 0x80, so the cast yields U+0002. The marker
     * bytes in this interface are 0x01 through 0x06, and each has a different value.
     */
    char FIELD_DELIMITER_CHAR = (char) FIELD_DELIMITER;
    String FIELD_DELIMITER_STRING = Character.toString(FIELD_DELIMITER_CHAR);

    /**
     * Use this as a blank field in a record. This ensures any raw ISO-8859-1
     * encoded byte arrays that you provide, will always be put in content
     * without being modified.
     */
    byte EMPTY_FIELD = 0x03;
    /**
     * 0x03 is below 0x80, so the cast yields U+0003. MString uses this same byte as the explicit
     * empty value of a string field that allows empties. That value reads back as a one-character
     * string.
     */
    char EMPTY_FIELD_CHAR = (char) EMPTY_FIELD;
    /**
     * This string has length 1, not 0, so it never equals "" and isEmpty() is false for it.
     * RecordContentBuilder.putFields names this value for use where null cannot be added.
     */
    String EMPTY_FIELD_STRING = Character.toString(EMPTY_FIELD_CHAR);

    /**
     * When updating a record, use this to switch between records. The first
     * fields before any record mu marker belong to the first record. Then
     * after each mu marker the next set of fields belong to the next record
     * in the order they are received. A record mu marker when removing a
     * record indicates that you want to remove that record at given index
     * position.
     */
    byte RECORD_MU = 0x04;

    /**
     * When updating a record, use this to indicate you
     * want to remove that particular field position. The mu marker when
     * removing a field or record MUST be the last thing in that mu operation.
     */
    byte FIELD_MU = 0x05;

    /**
     * A user defined list delimiter. These are stored in some datatypes such as
     * Character or String types and the meaning varies by format.
     */
    byte LIST_DELIMITER = 0x06;
    /**
     * 0x06 is below 0x80, so the cast yields U+0006.
     */
    char LIST_DELIMITER_CHAR = (char) LIST_DELIMITER;
    String LIST_DELIMITER_STRING = Character.toString(LIST_DELIMITER_CHAR);

    /**
     * Obtain the specified field value, indexed from 0.
     *
     * @param index
     *            a 0 based index indicating the field to obtain
     * @return the String representation of the specified field
     * @throws IndexOutOfBoundsException
     *             if 0 is less than or equal to {@code index} and is strictly
     *             greater than the {@link #size()} of this record, in other
     *             words {@code 0 <= .. index .. < this.size()} is not true
     */
    String get(int index) throws IndexOutOfBoundsException;

    /**
     * Obtain an unmodifiable list (i.e., a list throwing
     * {@link UnsupportedOperationException} on any method that would attempt
     * to add or remove fields).
     *
     * @return An unmodifiable list
     */
    List<String> fields();

    /**
     * Get the number of fields that this record contains.
     *
     * @return The number of fields in this record.
     */
    int size();

    /**
     * Obtain an implementation of the {@link StructuredReader} interface
     * which can be used to read the contents of this record in a structured
     * manner (that is with respect to an associated record metadata).
     *
     * <p>Associated metadata is found as the child of the only root (that
     * is a top level node) of the metadata tree.
     *
     * @param metadata The associated metadata.
     *
     * @return A new {@link StructuredReader} instance.
     *
     * @throws NullPointerException If {@code metadata} is {@code null}.
     * @throws MetadataViolationException If the supplied metadata is malformed.
     */
    StructuredReader newReader(MRecord metadata)
        throws MetadataViolationException;

    /**
     * Obtain an implementation of the {@link StructuredReader} interface
     * which can be used to read the contents of this record in a structured
     * manner (that is with respect to an associated record metadata).
     *
     * <p>Associated metadata is found as a child (indicated by parameter
     * {@code contentName}) of the only root (that is a top level node) of
     * the metadata tree.
     *
     * @param metadata The associated metadata.
     * @param contentName The name of a child of {@code metadata} that
     *        should be used as the actual metadata for the required reader.
     *
     * @return A new {@link StructuredReader} instance.
     *
     * @throws NullPointerException If {@code metadata} is {@code null}.
     * @throws MetadataViolationException If the supplied metadata is malformed.
     */
    StructuredReader newReader(MRecord metadata, String contentName)
        throws MetadataViolationException;

    /**
     * Compares this record for equality.
     */
    @Override
    boolean equals(Object o);

    /**
     * This record's hash code.
     */
    @Override
    int hashCode();

    /**
     * Returns a {@code String} representation of this record. This is more for
     * debugging than anything else. If you want to actually build a string
     * representation of this instance, you may use a {@link Builder} and pass
     * the resulting list of strings to a {@code content} object.
     */
    @Override
    String toString();

    /**
     * A record builder and factory.
     *
     * This is how you create {@link Record} instances. For example,<BR>
     * <CODE>
     * Factory factory = Records.newFactory();
     * Record record = factory.newRecordBuilder()
     *   .add("one", "two", "three").build();
     * </CODE>
     */
    interface Factory {

        /**
         * Obtain a new {@link Record} instance from an array of strings, which
         * represent the actual fields of the record.
         *
         * @param fields The fields to use to construct the new record.
         * @return A new {@link Record} instance containing {@code fields}.
         */
        Record newRecord(String... fields);

        /**
         * Obtain a new {@link Record} instance from a collection of strings,
         * which represent the actual fields of the record.
         *
         * @param fields A collection of strings to use to construct a new
         *        instance.
         * @return A new {@link Record} instance containing {@code fields}.
         */
        Record newRecord(Collection<String> fields);

        /**
         * Get a new {@link Builder} instance for building records.
         *
         * @return A new {@link Builder} instance.
         */
        Builder newRecordBuilder();

        /**
         * Get a new {@link StructuredBuilder} instance for building records
         * according to the supplied metadata.
         *
         * <p>Returned builder can be used to build {@link Record} instances
         * structured according to the supplied metadata.
         *
         * @param metadata Metadata for the required structured builder.
         *
         * @return A new {@link StructuredBuilder} instance.
         *
         * @throws MetadataViolationException If the supplied metadata is
         *         malformed.
         *
         * @throws NullPointerException If {@code metadata} is {@code null}.
         */
        StructuredBuilder newRecordBuilder(MRecord metadata);

        /**
         * Get a new {@link StructuredBuilder} instance for building delta
         * records according to the supplied metadata.
         *
         * <p>Returned builder can be used to build delta {@link Record}
         * instances structured according to the supplied metadata.
         *
         * @param metadata Metadata for the required delta records builder.
         *
         * @return A new {@link StructuredBuilder} instance.
         *
         * @throws MetadataViolationException If the supplied metadata is
         *         malformed.
         *
         * @throws NullPointerException If {@code metadata} is {@code null}.
         */
        StructuredBuilder newDeltaRecordBuilder(MRecord metadata);

    }

    /**
     * An interface which may be implemented by the various implementations of
     * the {@link Record} interface being a more efficient alternative (both in
     * terms of memory and CPU usage) to the mechanism of creation and
     * subsequent transformation of meta aware records obtained by first using
     * a {@link StructuredBuilder} and then using
     * {@link StructuredBuilder#build()} to transform built structured
     * record into the instance of a {@link Record} interface.
     */
    interface StructuredReader {

        /**
         * Obtain the value of the field identified by its name.
         *
         * <p>The behaviour of this method is the same as of
         * {@link #getValues(String)} with the following restrictions:
         * <ul>
         *   <li>If underlying metadata field type is singleton (which is the
         *       case for the most of the cases), then this method behaves
         *       exactly the same.</li>
         *   <li>If underlying metadata field type is a list, result of
         *       {@link #getValues(String)} invocation will be a list of
         *       length <tt>1</tt>, containing the result of this method,
         *       converted to a string representation.</li>
         *   <li>If underlying metadata field type is an array, this method
         *       will return the same result as {@code getValues(name)[0]},
         *       though the implementations can provide more efficient way to
         *       get the same result.</li>
         * </ul>
         *
         * @param fieldName Name of the required field.
         *
         * @return Value of the required field.
         *
         * @throws IndexOutOfBoundsException If underlying metadata field type
         *         is an array and the size of underlying record element is
         *         zero.
         *
         * @throws MetadataViolationException If {@code fieldName} denotes
         *         neither an existing field nor both an existing field and
         *         an array or a list if record field with
         *         <code>index == 0</code> exists.
         *
         * @throws NullPointerException If {@code fieldName} is {@code null}.
         */
        String get(String fieldName) throws MetadataViolationException;

        /**
         * Behaves exactly the same as {@link #get(String)}, but returns the
         * value of the underlying field with index <code>index</code>, if
         * underlying metadata field type is either list or array, otherwise
         * throws the same exceptions as {@link #get(String)}.
         *
         * <p><b>Note:</b> If this method is invoked on a receiver that
         * represents singleton metadata record field and <code>index !=
         * 0</code>, then an {@link IndexOutOfBoundsException} exception
         * is thrown.
         *
         * @param fieldName Name of the required field.
         * @param index Index of the required field.
         *
         * @return Value of the field with the supplied index.
         *
         * @throws IndexOutOfBoundsException If supplied index is invalid with
         *         respect to the actual size of the underlying field.
         *
         * @throws MetadataViolationException If {@code fieldName} denotes
         *         neither an existing field nor both an existing field and
         *         an array or a list if record field with
         *         <code>index == 0</code> exists.
         *
         * @throws NullPointerException If {@code fieldName} is {@code null}.
         *
         * @see #get(String)
         */
        String get(String fieldName, int index)
            throws IndexOutOfBoundsException, MetadataViolationException;

        /**
         * Obtain a list of values of the field identified by its name.
         *
         * <p>If underlying metadata field type is singleton (which is the
         * case for the most of the cases), then the returned list has a
         * single element which is the result of invocation
         * <code>{@link #get(String) get(name)}</code>. {@link
         * IndexOutOfBoundsException} exception is never thrown from this
         * method under this condition.</p>
         *
         * <p>If implemented by the {@link Record} implementation, the returned
         * list of fields can be a {@code RandomAccess} list.</p>
         *
         * @param name Name of the field.
         *
         * @return Sublist of the underlying record list.
         *
         * @throws MetadataViolationException If {@code name} does not exist
         *         in the metadata associated with this record presented to
         *         the tree.
         * @throws NullPointerException If {@code name} is {@code null}.
         */
        List<String> getValues(String name)
            throws MetadataViolationException;

    }

    /**
     * An abstract base interface for {@link StructuredBuilder} implementations.
     * This is a detail that you should never need to care about in user code.
     */
    interface StructuredBuilder {

        /**
         * @param name The name of the field in the metadata.
         * @param values The actual field values.
         * @return This builder.
         */
        StructuredBuilder set(String name, Object... values)
            throws MetadataViolationException;

        /**
         * Overload choice follows Java's rule that calls matching without varargs win. A List or
         * Set argument binds here, not to set(String, Object...), so its elements become the
         * values. A collection typed as Object falls to the varargs form as one value. set("x", 1,
         * "v") binds to set(String, int, Object), which replaces index 1. It does not set the two
         * values 1 and "v".
         */
        StructuredBuilder set(String name, Collection<?> values)
            throws MetadataViolationException;

        /**
         * @param name The name of the field in the metadata.
         * @param values The actual field values.
         * @return This builder.
         */
        StructuredBuilder add(String name, Object... values)
            throws MetadataViolationException;

        /**
         * A List or Set argument binds to this overload rather than to add(String, Object...).
         * There is no add(String, int, Object), so add("x", 1, "v") goes to the varargs form and
         * adds two values, 1 and "v".
         */
        StructuredBuilder add(String name, Collection<?> values)
            throws MetadataViolationException;

        /**
         * @param name The name of the field in the metadata.
         * @param index The index of the value to be replaced
         * @param value The new value.
         * @return This builder.
         */
        StructuredBuilder set(String name, int index, Object value)
            throws IndexOutOfBoundsException, MetadataViolationException;

        /**
         * @param name The name of the field in the metadata.
         * @return This builder.
         */
        StructuredBuilder emptyFieldValue(String name);

        /**
         * Reset the state of this structured builder.
         *
         * @return This builder.
         */
        StructuredBuilder reset();

        /**
         * Build the record instance with the current state of this builder.
         *
         * @return A new record instance.
         */
        Record build();
    }

    /**
     * A record builder. Get a new instance of this class by calling
     * {@link Factory#newRecordBuilder()}. When you are done adding fields to
     * this builder instance, build a record by calling {@link #build()}.
     * You may reuse this builder instance by adding further values and building
     * a new record if you so desire.
     */
    interface Builder {
        /**
         * Add any number of fields to the end of this record builder.
         *
         * @param fields
         *            The fields to be added to this record builder
         * @return This builder instance
         */
        Builder add(String... fields);

        /**
         * Add any number of fields to the end of this record builder.
         *
         * @param fields
         *            The fields to be added to this record builder
         * @return This builder instance
         */
        Builder add(Collection<?> fields);

        /**
         * Add a new field at a given index into this record builder.
         *
         * @param index
         *            The index this field should be inserted at. This value
         *            MUST be 0 <= index <= {@code record builder size},
         *            otherwise an exception will be thrown.
         * @param field
         *            The field to be put at {@code index}.
         * @return This builder instance
         * @throws IndexOutOfBoundsException
         *             If {@code index} is invalid
         */
        Builder add(int index, String field) throws IndexOutOfBoundsException;

        /**
         * Remove a field at a given index from this record builder.
         *
         * @param index
         *            The index of the field in this record builder to be
         *            removed. This value MUST be 0 <= index <
         *            {@code record builder size}, otherwise an exception will
         *            be thrown.
         * @return This builder instance
         * @throws IndexOutOfBoundsException
         *             If {@code index} is invalid
         */
        Builder remove(int index) throws IndexOutOfBoundsException;

        /**
         * Set a field at the given index position, replacing the field if one
         * exists, or filling in blanks until that index position exists.
         *
         * @param index
         *            The position of the field to be set. This value MUST be
         *            {@code index >= 0}.
         * @param field
         *            The value of the field to set.
         * @return This builder instance
         * @throws IndexOutOfBoundsException
         *             If {@code index < 0}
         */
        Builder set(int index, String field) throws IndexOutOfBoundsException;

        /**
         * Reset the state of this builder.
         *
         * @return This builder instance
         */
        Builder reset();

        /**
         * Build the record instance with the current state of this builder.
         *
         * @return A new record instance
         */
        Record build();
    }
}
