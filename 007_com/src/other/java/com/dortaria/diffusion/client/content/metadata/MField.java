package com.dortaria.diffusion.client.content.metadata;

/**
 * Represents metadata for a field node, which is a leaf node in the tree.
 *
 * <p>Metadata field nodes are capable of representing certain sets of values
 * represented by the underlying instances of Java {@link Object} objects.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface MField
    extends MNode {

    /**
     * Types of the field  supported by Diffusion Metadata Layer V.1.
     *
     * @deprecated Content API is deprecated.
     */
    @Deprecated
    public enum FieldType {

        /**
         * String (i.e.: primitive field with arbitrary string content).
         */
        STRING,

        /**
         * String with integer semantics (i.e.: primitive field
         * with string representation of an integer number).
         */
        INTEGER_STRING,

        /**
         * String with decimal semantics (i.e.: primitive field
         * with string representation of a decimal number).
         */
        DECIMAL_STRING,

        /**
         * Custom string (i.e.: a field with arbitrary custom string value).
         */
        CUSTOM_STRING
    }

    /**
     * @return Node type of the field.
     */
    FieldType getFieldType();

}
