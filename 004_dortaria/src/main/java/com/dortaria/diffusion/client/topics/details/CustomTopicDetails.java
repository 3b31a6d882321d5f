package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Custom topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
@Deprecated
public interface CustomTopicDetails extends TopicDetails {

    /**
     * Builder to create CustomTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, CustomTopicDetails> {

        /**
         * Set the name of the CustomTopicHandler
         *
         * @param handler The name
         * @return This builder
         */
        public CustomTopicDetails.Builder handler(String handler) throws IllegalArgumentException;

    };

    /**
     * The schema for CustomTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {};

    /**
     * The attributes of CustomTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * @return The name of the CustomTopicHandler to handle creation/publishing
         */
        public String getHandler();
    };

    /**
     * @return <code>Builder</code> to create copies of this <code>CustomTopicDetails</code>
     */
    public CustomTopicDetails.Builder newBuilder();
}
