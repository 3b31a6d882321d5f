package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Slave topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
public interface SlaveTopicDetails extends TopicDetails {

    /**
     * Builder to create SlaveTopicDetails.
     */
    public interface Builder extends TopicDetails.Builder<Builder, SlaveTopicDetails> {

        /**
         * Set the topic path to the master topic.
         *
         * @param masterTopic The topic path of the master topic
         * @return This builder
         */
        public SlaveTopicDetails.Builder masterTopic(String masterTopic) throws IllegalArgumentException;
    }
    
    /**
     * The schema for SlaveTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {};

    /**
     * The attributes of SlaveTopicDetails.
     */
    public interface Attributes extends TopicDetails.Attributes {
        
        /**
         * @return The topic path of the master topic.
         */
        public String getMasterTopic();
    }

    /**
     * @return <code>Builder</code> to create copies of this <code>SlaveTopicDetails</code>
     */
    public SlaveTopicDetails.Builder newBuilder();
}
