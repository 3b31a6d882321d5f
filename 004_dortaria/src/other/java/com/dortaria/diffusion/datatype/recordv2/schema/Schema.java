package com.dortaria.diffusion.datatype.recordv2.schema;

import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;

import java.util.List;

/**
 * Defines a Schema for a {@link Records} topic.
 *
 * A Schema defines a set of Records that the topic can hold.
 * Each record has a number of fields of given types.
 *
 * A Schema must be obtained from a {@link SchemaBuilder}.
 *
 * The {@link RecordsModel} can be obtained from a Schema using
 * {@link #createMutableModel()}
 *
 * Horizontal variability of a record refers to whether or not the arity of the field can vary in different instances
 * of the record type.
 * Horizontal variability is set with the max limit being set greater than the min, which is at least 1.
 * Only one horizontally variable field is permitted per record definition.
 * Once set, all subsequently defined fields must have occurrence defined using the min/max definition. However,
 * remaining on the record must be defined with fixed occurrence limit or must be defined after the
 * horizontally variable field.
 *
 * Vertical variability is set across the records of the schema for each record type.
 * Setting a vertical variability is not necessary if max and min limits specified for a given type are > 1.
 * For example, the schema definition may have Record("A", 1, 4) and Record("B", 0, 2), where the type A records as
 * defined may occur between 1 and 4 times. While, for type B records, driven by the min, max limits of 0 and 2,
 * the records can occur between 0 and 2 times. Therefore, vertical variability is expressed as there is no explicit
 * relation between any number of type A records and corresponding type B records. However, it must be that
 * there is always at least one A record.
 * Only one vertically variable record is permitted per schema specification, although that variable record can have
 * multiple horizontally variable record fields.
 * Once set, all subsequently defined records must have occurrence defined using the min/max limit definition. Any
 * remainding records must have a fixed occurrence limit and therefore must be defined before the vertically
 * variable record.
 *
 */
public interface Schema {

    /**
     * An element in the Schema.
     *
     * This includes the type of field (fixed representation, variable length text
     * or numeric) and whether it is variably sized or not.
     *
     */
    interface Node {
        /**
         * @return the name of the node
         */
        String getName();

        /**
         * The minimum number of instances of this node.
         *
         * @return the min occurrence
         */
        int getMin();

        /**
         * The maximum number of instances of this node.
         *
         * @return the max occurrence
         */
        int getMax();

        /**
         * @return true if there is variability in this node (min/max are not the same) or false if not.
         */
        boolean isVariable();
    }

    /**
     * The definition of a field in a record.
     */
    interface Field extends Node {

        /**
         * The type of a field.
         */

        /**
         * Enumerated data types for SchemaDefinition fields
         */
        enum  Type {
            /**
             * An enum value for String field types.
             */
            STRING,
            /**
             * An enum value for an Integer field types.
             */
            INTEGER,
            /**
             * An enum value for a Decimal field types.
             */
            DECIMAL
        };

        /**
         * @return the field type
         */
        Type getType();

        /**
         * @return the scale of the field for decimal fields
         */
        int getScale();
    }

    /**
     * The definition of a single record, consisting of a number of fields.
     * Records must maintain unique names
     */
    interface Record extends Node {
        /**
         * @return the fields
         */
        List<Field> getFields();
    }

    /**
     * @return the defined record types of the schema
     */
    List<Record> getRecords();

    /**
     * Create a Records model for the Schema.
     *
     * @return a mutable mode of records based on this Schema
     */
    MutableRecordModel createMutableModel();
}
