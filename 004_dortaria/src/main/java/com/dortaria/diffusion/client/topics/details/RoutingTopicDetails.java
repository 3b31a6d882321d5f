package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Routing topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
public interface RoutingTopicDetails extends TopicDetails {

    /**
     * Builder to create RoutingTopicDetails.
     */
    public interface Builder extends TopicDetails.Builder<Builder, RoutingTopicDetails> {

        /**
         * Set the name of the RoutingTopicHandler.
         *
         * @param handler The name
         * @return This builder
         */
        public RoutingTopicDetails.Builder handler(String handler) throws IllegalArgumentException;
    }

    /**
     * The schema for RoutingTopicDetails.
     */
    public static interface Schema extends TopicDetails.Schema {};

    /**
     * The attributes of RoutingTopicDetails.
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * @return The name of the RoutingTopicHandler to use for routing requests.
         */
        public String getHandler();
    }

    /**
     * @return <code>Builder</code> to create copies of this <code>RoutingTopicDetails</code>
     */
    RoutingTopicDetails.Builder newBuilder();
}
