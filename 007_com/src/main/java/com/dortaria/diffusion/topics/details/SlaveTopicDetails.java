package com.dortaria.diffusion.topics.details;

/**
 * Topic details of a slave topic.
 */
@Deprecated
public interface SlaveTopicDetails extends TopicDetails {

    /**
     *         Attributes of a Slave Topic. Specifically, the topic which is being mastered.
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * @return a {@code String}, the topic which is being mastered by this topic.
         */
        public abstract String getMasterTopic();
    }
}
