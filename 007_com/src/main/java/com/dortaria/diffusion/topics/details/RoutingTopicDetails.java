package com.dortaria.diffusion.topics.details;

/**
 * Topic details of a routing topic.
 */
@Deprecated
public interface RoutingTopicDetails extends TopicDetails {

    /**
     * Attributes of a Routing Topic. Specifically, the handler which handles
     * updates for this topic.
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * @return a {@code String}, the name of the handler which handles updates to
         *         this topic.
         */
        public String getHandler();
    }
}
