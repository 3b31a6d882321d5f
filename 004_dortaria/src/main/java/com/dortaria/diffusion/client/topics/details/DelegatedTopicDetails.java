package com.dortaria.diffusion.client.topics.details;

/**
 * Interface for DELEGATED topics.
 *
 */
@Deprecated
public interface DelegatedTopicDetails extends TopicDetails {

    /**
     * Narrows the return type so callers get a DelegatedTopicDetails.Builder without casting.
     */
    @Override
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
