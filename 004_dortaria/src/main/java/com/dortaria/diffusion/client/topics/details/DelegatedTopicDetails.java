package com.dortaria.diffusion.client.topics.details;

/**
 * Interface for DELEGATED topics.
 *
 */
@Deprecated
public interface DelegatedTopicDetails extends TopicDetails {

    /**
     * @return <code>Builder</code> to create copies of this <code>DelegatedTopicDetails</code>
     */
    Builder newBuilder();

    /**
     * Builder for DelegatedTopicDetails.
     *
     */
    public interface Builder extends TopicDetails.Builder<Builder, DelegatedTopicDetails> {
    }

    /**
     * Schema for DELEGATED topics.
     *
     */
    public interface Schema extends TopicDetails.Schema {
    }

    /**
     * Attribute keys for DELEGATED topics.
     *
     */
    public interface Attributes extends TopicDetails.Attributes {
    }
}
