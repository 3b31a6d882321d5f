package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Stateless topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
public interface StatelessTopicDetails extends TopicDetails {

    /**
     * Builder to create StatelessTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, StatelessTopicDetails> {
    };

    /**
     * The schema for StatelessTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {
    };

    /**
     * The attributes of StatelessTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {
    };

    /**
     * @return <code>Builder</code> to create copies of this <code>StatelessTopicDetails</code>
     */
    public StatelessTopicDetails.Builder newBuilder();
}
