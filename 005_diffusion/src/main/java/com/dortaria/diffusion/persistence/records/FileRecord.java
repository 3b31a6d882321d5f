package com.dortaria.diffusion.persistence.records;

/**
 * Records persisted in the file.
 */
public interface FileRecord {
    /**
     * A record type.
     */
    enum Type {

        /**
         * A topic specification definition.
         */
        TOPIC_SPECIFICATION,

        /**
         * Add a topic without a value.
         */
        ADD_TOPIC,

        /**
         * Add a topic with a value.
         */
        ADD_AND_SET_TOPIC,

        /**
         * Remove a topic.
         */
        REMOVE_TOPIC,

        /**
         * Set a topic's value.
         */
        UPDATE_TOPIC,

        /**
         * Add object.
         */
        ADD_SERIALISED_OBJECT,

        /**
         * Remove object.
         */
        REMOVE_SERIALISED_OBJECT;
    }

    /**
     * Return the type of record.
     *
     * @return the type of record
     */
    Type getType();
}
