package com.dortaria.diffusion.datatype.recordv2.schema;

import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;

import java.util.List;

/**
 * A RecordV2 schema.
 */
public interface Schema {

    /**
     * Get the schema records.
     *
     * @return the records
     */
    List<Record> getRecords();

    /**
     * Create a {@link MutableRecordModel} from this schema.
     *
     * @return a {@link MutableRecordModel} with the same contents as this schema.
     */
    MutableRecordModel createMutableModel();

    /**
     * Get the JSON representation of the schema.
     *
     * @return a JSON string
     */
    String asJSONString();

    /**
     * Schema node with name, min and max.
     */
    interface Node {

        /**
         * Get the name.
         *
         * @return the node name.
         */
        String getName();

        /**
         * Get the minimum node count.
         *
         * @return the minimum node count
         */
        int getMin();

        /**
         * Get the maximum node count.
         *
         * @return the maximum node count
         */
        int getMax();

        /**
         * Check if node count is variable.
         *
         * @return true if node count is variable, false if node count is fixed
         */
        boolean isVariable();
    }

    /**
     * Schema record.
     */
    interface Record extends Node {

        /**
         * Get the fields.
         *
         * @return the fields
         */
        List<Field> getFields();
    }

    /**
     * Schema field.
     */
    interface Field extends Node {

        /**
         * Field type.
         */
        enum Type {
            /**
             * String type.
             */
            STRING,

            /**
             * Integer type.
             */
            INTEGER,

            /**
             * Decimal type.
             */
            DECIMAL
        }

        /**
         * Get the field type.
         *
         * @return the field type.
         */
        Type getType();

        /**
         * Scale for decimal fields.
         *
         * @return the scale.
         */
        int getScale();
    }
}
