package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Service topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
@Deprecated
public interface ServiceTopicDetails extends TopicDetails {

    /**
     * Builder to create ServiceTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, ServiceTopicDetails> {
        
        /**
         * Each setter returns the builder for chaining and may reject its argument with
         * IllegalArgumentException. No unit for the request timeout is given here.
         */
        public ServiceTopicDetails.Builder serviceType(String serviceType) throws IllegalArgumentException;
        public ServiceTopicDetails.Builder handler(String handler) throws IllegalArgumentException;
        public ServiceTopicDetails.Builder requestTimeout(long requestTimeout) throws IllegalArgumentException;
    };

    /**
     * The schema for ServiceTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {};

    /**
     * The attributes of ServiceTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {
        
        /**
         * These getters match the three builder setters above.
         */
        public String getServiceType();
        public String getHandler();
        public long getRequestTimeout();
    };

    /**
     * @return <code>Builder</code> to create copies of this <code>ServiceTopicDetails</code>
     */
    public ServiceTopicDetails.Builder newBuilder();
}
