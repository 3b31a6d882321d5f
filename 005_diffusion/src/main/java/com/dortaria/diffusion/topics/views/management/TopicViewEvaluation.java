package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewPrecedence;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * The topic evaluation capabilities of the topic view repository.
 *
 */
public interface TopicViewEvaluation extends TopicViewPrecedence, TopicViewContextFactory {

    /**
     * A {@link TopicViewModel} has been added to the repository.
     *
     * @param topicView the topic view that has been added.
     */
    void topicViewAdded(TopicViewModel topicView);

    /**
     * A {@link TopicViewModel} has been removed from the repository.
     *
     * @param topicView the topic view that has been removed.
     * @param removeTopic a {@link Consumer} for every reference topic for evaluation.
     */
    void topicViewRemoved(TopicViewModel topicView, Consumer<ReferenceTopic> removeTopic);

    /**
     * Some configuration of a {@link TopicViewModel} has been updated.
     *
     * @param oldTopicView the topic view before modification.
     * @param newTopicView the topic view after modification.
     * @param removeTopic a {@link Consumer} for every reference topic for evaluation.
     */
    void topicViewReplaced(
        TopicViewModel oldTopicView,
        TopicViewModel newTopicView,
        Consumer<ReferenceTopic> removeTopic);

    /**
     * Monitor a local topic.
     *
     * @param topic the topic to be monitored.
     */
    void monitorLocalTopic(ReferenceSource topic);

    /**
     * Monitor a remote topic.
     *
     * @param topic      the topic to be monitored.
     * @param serverName the name of the remote server where it is hosted.
     */
    void monitorRemoteTopic(RemoteTopic topic, String serverName);

    /**
     * Reevaluates every topic within the repository to see if it matches the given
     * view.
     *
     * @param name the name of the view to reevaluate.
     */
    void reevaluateViewForAdds(String name);

    /**
     * Re-evaluate the matching views for the {@link ReferenceSource topics} that have been removed.
     *
     * @param oldViews the monitored bindings to re-evaluate.
     * @param removedTopic the topic path of the removed topic.
     * @param missedViewBindings the bindings missed by the input list.
     */
    void requestReevaluationForRemovedTopics(
        Collection<? extends PathBinding> oldViews,
        String removedTopic,
        Set<String> missedViewBindings);

    /**
     * Reevaluate the {@link ReferenceSource} against a given {@link TopicViewModel}.
     *
     * @param source                  the topic that has been changed.
     * @param viewName           the view to be reevaluated against.
     * @param oldValue                the old value.
     */
    void requestReevaluationOfTopicAgainstView(ReferenceSource source, String viewName, IBytes oldValue);

    /**
     * Add a {@link TopicViewModel} to a {@link ReferenceSource topic}'s list of matching views.
     *
     * @param matchedSource the topic that matches the view.
     * @param topicView the view that matches the topic.
     */
    void addViewToTopic(ReferenceSource matchedSource, TopicViewModel topicView);

    /**
     * Create a new {@link TopicViewPreservedAdds set of persistent topic additions} for the given context.
     *
     * @param topicViewTopicServices the services for the manipulation of topics.
     * @param executor the executor for running tasks.
     * @return the new persistent set of additions.
     */
    TopicViewPreservedAdds createTopicViewPreservedAdds(
        TopicViewTopicServices topicViewTopicServices,
        ScheduledExecutorService executor);

    /**
     * A {@link ReferenceTopic} has been added.
     *
     * @param referenceTopic the reference topic that has been added.
     */
    void referenceTopicAdded(ReferenceTopic referenceTopic);

    /**
     * The source topic has been removed from the tree.
     *
     * @param removedTopic the source topic.
     * @return the source topic and the views it was being tested against. May be empty.
     */
    Set<Pair<ReferenceSource, String>> topicRemoved(ReferenceSource removedTopic);

    /**
     * Evaluate the removal of a source topic.
     *
     * @param removedTopic the source topic.
     * @param removeTopic a {@link Consumer} for the reference topic for evaluation.
     */
    void evaluateSourceTopicRemoval(ReferenceSource removedTopic, Consumer<ReferenceTopic> removeTopic);

    /**
     * Get a {@link RemoteTopic remote version} of a topic from the remote server that originated it.
     *
     * @param serverName the name of the server that originated the topic.
     * @param path the path of the remote topic.
     * @return the remote topic, if known.
     */
    RemoteTopic getRemoteTopic(String serverName, String path);

    /**
     * Get a {@link RemoteTopic remote version} of a topic from the remote server that originated it.
     *
     * @param serverName the name of the server that originated the topic.
     * @param topicId the id of the remote topic.
     * @return the remote topic, if known.
     */
    RemoteTopic getRemoteTopic(String serverName, int topicId);
}
