package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.data.SourceTopic;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Internal extension of {@link SourceTopic} interface that includes calls needed for content topic to manage topic
 * view subscriptions.
 */
public interface ReferenceTopic extends SourceTopic {

    /**
     * Initialises the value of the topic.
     *
     * @param value the initial value
     */
    void initialiseValue(IBytes value);

    /**
     * Returns the topic view's value topic.
     *
     * @return the topic view's value topic.
     */
    ReferenceSource getValueTopic();

    /**
     * Returns the topic from which this topic view was created
     *
     * @return the matched topic
     */
    ReferenceSource getMatchedTopic();

    /**
     * Returns the topic view used to define this topic
     *
     * @return the TopicView
     */
    TopicViewModel getTopicView();

    /**
     * Determines if this topic view was created by the given value and matched topics.
     *
     * @param matchedTopic the source topic to check
     * @param topicView the view to check
     *
     * @return true if this topic view was created from the given view and source topic.
     */
    boolean wasCreatedBy(ReferenceSource matchedTopic, TopicViewModel topicView);

    /**
     * To be called to verify that the value topic has permission to update this topic view.
     *
     * @param update context for an update event evaluation
     *
     * @return true if update permitted
     */
    boolean canBeUpdatedBy(TopicViewEvaluationContextUpdate update);

    /**
     * To be called when an update will be applied to the content topic. Topic view topics will apply the update as a
     * full value update rather than a delta.
     *
     * @param oldValue old value
     * @param newValue new value
     * @param update context for an update event evaluation
     */
    void newValue(TopicViewEvaluationContextUpdate update, IBytes oldValue, IBytes newValue);

    /**
     * It is called to notify the topic a new delta has arrived to the value topic and the content topic is about to
     * recreate itself.
     *
     * @param oldDelta the previous delta
     * @param delta the delta received by the value topic
     * @param update context for an update event evaluation
     */
    void newDelta(
        TopicViewEvaluationContextUpdate update, IBytes oldDelta, IBytes delta);

}
