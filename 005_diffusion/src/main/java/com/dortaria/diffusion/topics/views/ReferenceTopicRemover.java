package com.dortaria.diffusion.topics.views;

/**
 * Interface which defines calls for the removing of topics.
 */
@FunctionalInterface
public interface ReferenceTopicRemover {

    /**
     * Removes the given topic.
     *
     * @param name the topic name to remove
     * @param topicView the topic view being evaluated
     * @param valueTopic the value topic being processed
     */
    void remove(String name, TopicViewContext topicView, ReferenceSource valueTopic);

}
