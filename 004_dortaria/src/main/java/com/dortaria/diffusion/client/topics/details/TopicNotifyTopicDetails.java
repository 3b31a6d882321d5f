package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for TopicNotify topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
@Deprecated
public interface TopicNotifyTopicDetails extends TopicDetails {

    /**
     * Builder to create TopicNotifyTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, TopicNotifyTopicDetails> {

        /**
         * Specify if the details of each topic should be cached. If set, the details of each topic will be retrieved
         * into memory. This is an optional attribute which defaults to <code>false</code>.
         *
         * @param cacheMetadata
         *            If <code>true</code> topic metadata will be cached in memory for all topics
         * @return This builder
         */
        public Builder cacheMetadata(boolean cacheMetadata);
    }

    /**
     * The schema for TopicNotifyTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {};

    /**
     * The attributes of TopicNotifyTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * @return Whether the details of each topic should be cached. If set, the details of each topic will be
         *         retrieved into memory.
         */
        public boolean cachesMetadata();
    };

    /**
     * @return <code>Builder</code> to create copies of this <code>TopicNotifyTopicDetails</code>
     */
    public Builder newBuilder();
}
