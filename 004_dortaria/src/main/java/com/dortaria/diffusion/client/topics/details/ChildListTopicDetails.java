package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Child List topics
 * <P>
 * Instances of this class are immutable and thread-safe
 */
@Deprecated
public interface ChildListTopicDetails extends TopicDetails {

    /**
     * Constant set in appenditem events when a child is added.
     */
    public static final String CHILD_ADDED = "A";

    /**
     * Constant set in appenditem events when a child is removed.
     */
    public static final String CHILD_REMOVED = "R";

    /**
     * Builder to create ChildListTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, ChildListTopicDetails> {};

    /**
     * The schema for ChildListTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {};

    /**
     * The attributes of ChildListTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {};

    /**
     * @return <code>Builder</code> to create copies of this <code>ChildListTopicDetails</code>
     */
    public ChildListTopicDetails.Builder newBuilder();
}
