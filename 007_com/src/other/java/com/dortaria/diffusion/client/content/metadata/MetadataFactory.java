package com.dortaria.diffusion.client.content.metadata;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Metadata builder supporting Metadata Layer V.1.x. This version of builder
 * only supports building of text shared and non-shared root
 * fields.
 *
 * @deprecated Content API is deprecated.
 */
public interface MetadataFactory {

    /**
     * Returns a new builder for instances of {@link MDecimalString}
     * associated with this metadata builder instance. Unlike to getters,
     * this method will instantiate a new builder instance to prevent
     * possible issues with multithreaded instance sharing.
     *
     * @param name Name of the field within existing metadata scope.
     *
     * @return A new builder implementing interface {@link MDecimalString.Builder}.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MDecimalString.Builder decimalBuilder(String name);

    /**
     * Returns a new builder for instances of {@link MString}
     * associated with this metadata builder instance. Unlike to getters,
     * this method will instantiate a new builder instance to prevent
     * possible issues with multithreaded instance sharing.
     *
     * @param name Name of the field within existing metadata scope.
     *
     * @return A new builder implementing interface {@link MString.Builder}.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MString.Builder stringBuilder(String name);

    /**
     * Returns a new builder for instances of {@link MRecord}
     * associated with this metadata builder instance. Unlike to getters,
     * this method will instantiate a new builder instance to prevent
     * possible issues with multithreaded instance sharing.
     *
     * @param name Name of the field within existing metadata scope.
     *
     * @return A new builder implementing interface {@link MRecord.Builder}.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MRecord.Builder recordBuilder(String name);

    /**
     * Returns a new instance of {@link MRecord} subnode of this builder
     * associated with this scope and being a composite node having the
     * specified metadata field nodes as subnodes of the structure.
     *
     * @param name Name of the node.
     * @param fields Array of field nodes.
     *
     * @return Metadata subtree node for the specified values.
     *
     * @throws IllegalArgumentException if {@code name} argument is a zero
     *         length string.
     *
     * @throws MetadataViolationException {@inheritDoc}
     * @throws NullPointerException {@inheritDoc}
     */
    MRecord record(String name, MField... fields)
        throws IllegalArgumentException, MetadataViolationException;

    /**
     * Returns a new builder for instances of {@link MIntegerString}
     * associated with this metadata builder instance. Unlike to getters,
     * this method will instantiate a new builder instance to prevent
     * possible issues with multithreaded instance sharing.
     *
     * @param name Name of the field within existing metadata scope.
     *
     * @return A new builder implementing interface {@link MIntegerString.Builder}.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MIntegerString.Builder integerBuilder(String name);

    /**
     * Returns a new builder for instances of {@link MCustomString}
     * associated with this metadata builder instance. Unlike to getters,
     * this method will instantiate a new builder instance to prevent
     * possible issues with multithreaded instance sharing.
     *
     * @param name Name of the field within existing metadata scope.
     * @param handler Custom string type handler.
     *
     * @return A new builder implementing interface {@link MCustomString.Builder}.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MCustomString.Builder customBuilder(String name, String handler);

    /**
     * Returns a new builder for instances of {@link MContent}
     * associated with this metadata builder instance. Unlike to getters,
     * this method will instantiate a new builder instance to prevent
     * possible issues with multithreaded instance sharing.
     *
     * @param name Name of the field within existing metadata scope.
     *
     * @return A new builder implementing interface {@link MContent.Builder}.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MContent.Builder contentBuilder(String name);

    /**
     * Returns a new instance of {@link MContent} associated with this
     * scope and being a composite node having the specified metadata
     * record nodes as subnodes of the structure.
     *
     * @param name Name of the node.
     * @param records Array of record nodes.
     *
     * @return Metadata tree root node for the specified values.
     *
     * @throws IllegalArgumentException if {@code name} argument is a zero
     *         length string.
     * @throws MetadataViolationException {@inheritDoc}
     * @throws NullPointerException {@inheritDoc}
     */
    MContent content(String name, MRecord... records)
        throws IllegalArgumentException, MetadataViolationException;

    /**
     * Returns a new instance of {@link MString} associated with this
     * scope. The field has <code>null</code> for default value.
     *
     * @param name Name of the node.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MString string(String name);

    /**
     * Returns a new instance of {@link MString} associated with this
     * scope.
     *
     * @param name Name of the node.
     * @param defaultValue Default value for the empty nodes of this type.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MString string(String name, String defaultValue);

    /**
     * Returns a new instance of {@link MDecimalString} associated with
     * this scope and accepting instances of {@link BigDecimal} objects
     * with unlimited precision. The field has <code>null</code> for
     * default value.
     *
     * @param name Name of the node.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MDecimalString decimal(String name);

    /**
     * Returns a new instance of {@link MDecimalString} associated with
     * this scope and accepting instances of {@link BigDecimal} objects
     * with unlimited precision.
     *
     * @param name Name of the node.
     * @param defaultValue Default value for the empty nodes of this type.
     *
     * @return Metadata for the requested field.
     *
     * @throws IllegalArgumentException If {@code defaultValue} refers to
     *         a string which does not represent valid natural number
     *         (including zero, excluding negative numbers and numbers with
     *         fractional part) in the decimal notation.
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MDecimalString decimal(String name, String defaultValue)
        throws IllegalArgumentException;

    /**
     * Returns a new instance of {@link MDecimalString} associated with
     * this scope and accepting instances of {@link BigDecimal} objects
     * with unlimited precision.
     *
     * @param name Name of the node.
     * @param defaultValue Default value for the empty nodes of this type.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MDecimalString decimal(String name, BigDecimal defaultValue);

    /**
     * Returns a new instance of {@link MIntegerString} associated
     * with this scope and accepting instances of {@link BigInteger}
     * values with unlimited precision. The field has <code>null</code>
     * for default value.
     *
     * @param name Name of the node.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MIntegerString integer(String name);

    /**
     * Returns a new instance of {@link MIntegerString} associated
     * with this scope and accepting instances of {@link BigInteger}
     * values with unlimited precision.
     *
     * @param name Name of the node.
     * @param defaultValue Default value for empty nodes of this type.
     *
     * @return Metadata for the requested field.
     *
     * @throws IllegalArgumentException If {@code defaultValue} does not
     *         represent valid natural number (including zero and positive
     *         numbers).
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MIntegerString integer(String name, String defaultValue)
        throws IllegalArgumentException;

    /**
     * Returns a new instance of {@link MIntegerString} associated with
     * this scope and accepting instances of <code>int</code> values.
     *
     * @param name Name of the node.
     * @param defaultValue Default value for the empty nodes of this type.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MIntegerString integer(String name, int defaultValue);

    /**
     * Returns a new instance of {@link MIntegerString} associated with
     * this scope and accepting instances of {@link BigInteger} values.
     *
     * @param name Name of the node.
     * @param defaultValue Default value for the empty nodes of this type.
     *
     * @return Metadata for the requested field.
     *
     * @throws NullPointerException If {@code name} is <code>null</code>.
     */
    MIntegerString integer(String name, BigInteger defaultValue);

    /**
     * @param name The name of the custom string.
     * @param handler Name of the handler which specifies custom string
     *        conversion methods.
     *
     * @return New instance of requested field.
     *
     * @throws NullPointerException If {@code name} or {@code handler} are
     *         <code>null</code>.
     */
    MCustomString customString(String name, String handler);

    /**
     * Use this method to encode the current definiton of the node into text
     * format. The resulting string can be used for both human readability
     * and for machine manipulation of the metadata. This resulting string can
     * be sent/received as any other string can, the only requirement is that
     * both sides of communication should understand how the metadata is
     * encoded and decoded into/from that sent/received string.
     *
     * @param node Node to encode.
     * @param formatted Indicates whether a string representation of the mm
     *        instance in the format should be very formatted.
     *
     * @return The encoded metadata string.
     *
     * @throws NullPointerException If <code>node</code> is <code>null</code>.
     */
    String encodeAsXML(MNode node, boolean formatted)
        throws IllegalArgumentException, Exception;

    /**
     * Use this method to encode the current definiton of the node into text
     * format. The resulting string can be used for both human readability
     * and for machine manipulation of the metadata. This resulting string can
     * be sent/received as any other string can, the only requirement is that
     * both sides of communication should understand how the metadata is
     * encoded and decoded into/from that sent/received string. Equivalent to
     * <code>{@link #encodeAsXML(MNode, boolean)
     * encodeAsXML(node, false)}</code>.
     *
     * @param node Node to encode.
     *
     * @return The encoded metadata string.
     *
     * @throws NullPointerException If <code>node</code> is <code>null</code>.
     */
    String encodeAsXML(MNode node)
        throws IllegalArgumentException, Exception;

    /**
     * Use this method to decode text format into node definition. The input
     * string is expected to be encoded using
     * {@link #encodeAsXML(MNode, boolean)}. See method documentation for more
     * details.
     *
     * <p>The decoding mechanism is lenient in
     * its strictness such that,
     * <UL>
     * <LI>if the format is different from what is expected, an exception will be
     * thrown and no node will be created.
     * <LI>if any property that must be non-null for a node (such as name) is
     * not set, an exception will be thrown and no node will be created.
     * <LI>if any property cannot be set for any reason, it will be ignored and
     * the node will be created anyway.
     * <LI>if any child of this group node cannot be added, it will be ignored
     * and the group node will be created anyway.
     * <LI>if any structural violations occur (e.g. null referred to as a node
     * in the decoded string, or browsing the encoded string input reaches end
     * of stream early) an exception will be thrown and no node will be
     * created.
     * </UL>
     *
     * Encoded versions of nodes have two
     * versions - legacy and new. Both of these are supported and will be
     * decoded.
     *
     * @param text The encoded node from {@link #encodeAsXML(MNode, boolean)}.
     *
     * @return A new node with the same properties as the encoded one.
     */
    MNode decodeFromXML(String text)
        throws IllegalStateException, Exception;

}
