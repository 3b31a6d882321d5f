package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * Exactly once adds of preserved reference topics.
 * <p>
 *     Allows a call to
 *     {@link com.dortaria.diffusion.topics.views.TopicViewTopicServices#tryAddOrUpdatePreservedReferenceTopic(
 *     String, ReferenceSource, TopicViewModel, TopicSpecification, TopicViewEvaluationContextUpdate, IBytes)}
 *     to be revisited to update the value.
 * <p>
 *     Implementations must ensure that any pending request that has not been passed to the
 *     {@link com.dortaria.diffusion.topics.views.TopicViewTopicServices#tryAddOrUpdatePreservedReferenceTopic}
 * method yet must be called with the more recent value.
 */
public interface TopicViewPreservedAdds {
    /**
     * Queue an add or update producing an exactly once update.
     *
     * @param path the path
     * @param matchedTopic the selected topic
     * @param specification the topic specification
     * @param topicView the creating topic view
     * @param evaluationContext the evaluation context
     * @param value the content value
     */
    void queueAddOrUpdate(
            String path,
            ReferenceSource matchedTopic,
            TopicSpecification specification,
            TopicViewModel topicView,
            TopicViewEvaluationContextUpdate evaluationContext,
            IBytes value);

    /**
     * Queue an update if an update is pending for this specific path.
     *
     * @param path the path
     * @param matchedTopic the selected topic
     * @param specification the topic specification
     * @param topicView the creating topic view
     * @param evaluationContext the evaluation context
     * @param value the content value
     * @return {@code true} if and only if an update was queued
     */
    boolean queueUpdateIfPending(
            String path,
            ReferenceSource matchedTopic,
            TopicSpecification specification,
            TopicViewModel topicView,
            TopicViewEvaluationContextUpdate evaluationContext,
            IBytes value);
}
