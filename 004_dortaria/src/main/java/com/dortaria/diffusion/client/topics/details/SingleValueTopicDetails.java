package com.dortaria.diffusion.client.topics.details;

import com.dortaria.diffusion.client.content.metadata.MField;
import com.dortaria.diffusion.client.content.metadata.MString;

/**
 * TopicDetails for SingleValue topics
 * <P>
 * Instances of this interface are immutable and thread-safe
 */
public interface SingleValueTopicDetails extends TopicDetails {

    /**
     * Builder to create SingleValueTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, SingleValueTopicDetails> {

        /**
         * Set the metadata for a single value topic. The default is String. 
         * 
         * @param valueSchema The metadata for a single value topic.
         * @return This builder
         */
        public SingleValueTopicDetails.Builder metadata(MField valueSchema) throws IllegalArgumentException;
    };


    /**
     * The schema of SingleValueTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {
        /**
         * This is a parentless field shared by every caller because it is an interface constant.
         * Its declared type MString fits the builder's stated default of String.
         */
        public static final MString DEFAULT_METADATA = new DefaultFieldMetadata(null);

        /**
         * @return The schema for a single value topic
         */
        public MField getMetadata();

    }

    /**
     * The attributes of SingleValueTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {

    };

    /**
     * @return <code>Builder</code> to create copies of this <code>SingleValueTopicDetails</code>
     */
    public SingleValueTopicDetails.Builder newBuilder();
}
