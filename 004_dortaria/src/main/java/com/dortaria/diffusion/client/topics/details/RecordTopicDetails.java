package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MContent;

/**
 * TopicDetails for Record topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
public interface RecordTopicDetails extends TopicDetails {

    /**
     * Builder to create RecordTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, RecordTopicDetails> {

        /**
         * Set the metadata for a record topic. The default is no fields and ascending duplicates.
         *
         * @param metadata The metadata for a record topic.
         * @return This builder
         */
        public RecordTopicDetails.Builder metadata(MContent metadata) throws IllegalArgumentException;

        /**
         * Set a value to consider as an empty field value.
         *
         * @param emptyFieldValue The value to treat as an empty field. A zero-length string creates a topic that
         *        cannot have empty field values.
         * @return This topic specification.
         * @throws IllegalArgumentException If <code>emptyFieldValue</code> is not acceptable
         */
        public RecordTopicDetails.Builder emptyFieldValue(String emptyFieldValue) throws IllegalArgumentException;
    };


    /**
     * The schema of RecordTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {
        /**
         * Interface constants are implicitly static final, so every caller shares this one tree.
         * It is fixed as content, then a record named "Record", then a single field, and is built
         * once when the interface is initialised.
         */
        public static final MContent DEFAULT_METADATA = new DefaultContentMetadata();

        /**
         * @return The schema for a record topic
         */
        public MContent getMetadata();

    }

    /**
     * The attributes of RecordTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * Get the value considered as an empty field value.
         *
         * @return the value to treat as an empty field.
         */
        public String getEmptyFieldValue();
    };

    /**
     * @return <code>Builder</code> to create copies of this <code>RecordTopicDetails</code>
     */
    public RecordTopicDetails.Builder newBuilder();
}
