package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents metadata for fields defining string representation of values
 * belonging to <code>String</code> set. Set of values defined by this
 * metadata has the following implicit constraints:
 *
 * <ul>
 *
 *   <li>Values stored in the actual corresponding text fields <b>must</b>
 *       be strings of bytes forming valid UTF-8 fragments.</li>
 *   <li>Values <b>may</b> contain nulls (i.e. code points, rather than
 *       problematic Unicode code units <code>0x0000</code>).</li>
 *   <li>Empty strings (i.e. Java <code>String</code> objects with
 *       <code>length == 0</code> or byte arrays with zero bytes) are
 *       semantically <b>null</b>. Hence, if <code>allowsEmpty()</code>
 *       returns <code>false</code>, the actual length of a string
 *       represented by this field (i.e.: number of Unicode code units)
 *       is at least one Unicode code unit.</li>
 *
 * </ul>
 *
 * <p>The actual set of allowed values represented by a persisted value of a
 * field defined by an instance of this interface may be constrained by
 * additional policies of different metadata fields' builders which produce
 * actual fields' metadata.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MString
    extends MField {

    /**
     * The default value for empty instances of this string. Default value
     * becomes reference (i.e. not copied!) value of fields in the empty
     * records of this field's type stored in
     * {@link com.dortaria.diffusion.client.content.Content Content} object.
     *
     * @return Default value.
     */
    String getDefaultValue();

    /**
     * String fields may allow hard or soft empties. Since strings are, by
     * the diffusion definition, any UTF-8 byte string, then there is no
     * difference between an empty string and null.
     *
     * <p>When this field is set to <code>false</code>, empty string is
     * considered as a string with zero Unicode code units length, which
     * in turn is solely represented by zero bytes binary string. In
     * other words, the symmetric reading function outputs empty UTF-8
     * encoded byte arrays as <code>null</code>s.
     *
     * <p>Otherwise, if value is allowed to be empty, the empty string
     * is a special semantic value, represented with one byte of value
     * <code>0x03</code> (ASCII/UTF-8 EOT - end-of-text symbol). The
     * symmetric reading function will read this byte as single UTF-8
     * encoded character <code>\u0003</code> and will return the same
     * string with length one Unicode code unit.
     *
     * <p>However, persisted string field values still will not be written as
     * empty strings for field which do not belong to explicitly empty values
     * set (i.e.: when <code>allowsEmpty()</code> returns <code>false</code>)
     * in the <em>Applied</em> {@link com.dortaria.diffusion.client.content.Content Content} objects.
     * For example, metadata constraint can be just a {@code null}.
     *
     * <b><i>What happens during compression to byte array
     * is not yet specified and not part of the API.</i></b>
     *
     * @return Returns whether fields of this type can represent empty
     *         values.
     *
     * @see com.dortaria.diffusion.client.content.Record#EMPTY_FIELD_STRING
     */
    boolean allowsEmpty();

    /**
     * Builds instances of {@link MString}.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface Builder
        extends MString.AbstractBuilder <MString, MString.Builder> {

    }

    /**
     * Base interface for string field builder implementations.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public interface AbstractBuilder<T, B>
        extends MNode.Builder <T, B> {

        /**
         * The default value for empty
         * instances of this string. Default value becomes reference (i.e.
         * not copied!) value of fields in the empty records of this field's
         * type stored in
         * {@link com.dortaria.diffusion.client.content.Content Content} object.
         *
         * @param defaultValue Default string value.
         *
         * @return This builder.
         *
         * @throws IllegalArgumentException If <code>defaultValue</code> is
         *         not a string containing a (possibly empty) sequence of
         *         octets forming a valid UTF-8 byte stream.
         */
        B defaultValue(String defaultValue)
            throws IllegalArgumentException;

        /**
         * Text fields may allow hard or soft empties. Since strings are, by
         * the diffusion definition, any UTF-8 byte string, then there is no
         * difference between an empty string and null.
         *
         * <p>When this field is set to <code>false</code>, empty string is
         * considered as a string with zero Unicode code units length, which
         * in turn is solely represented by zero bytes binary string. In
         * other words, the symmetric reading function outputs empty UTF-8
         * encoded byte arrays as <code>null</code>s.
         *
         * <p>Otherwise, if value is allowed to be empty, the empty string
         * is a special semantic value, represented with one byte of value
         * <code>0x03</code> (ASCII/UTF-8 EOT - end-of-text symbol). The
         * symmetric reading function will read this byte as single UTF-8
         * encoded character <code>\u0003</code> and will return the same
         * string with length one Unicode code unit.
         *
         * <p>If this field definition is initialised to <code>true</code>,
         * persisted text field values still will not be written as empty
         * strings for field which do not belong to explicitly empty values
         * set. For example, metadata constraint can be just a {@code null}.
         *
         * <b>What happens during compression to byte
         * array is not yet specified and not part of the API.</b>
         *
         * @param empty <code>true</code> if the string is allowed to be
         *        explicitly empty; <code>false</code> otheriwse.
         *
         * @return This builder.
         */
        B allowsEmpty(boolean empty)
            throws IllegalArgumentException;

    }

}
