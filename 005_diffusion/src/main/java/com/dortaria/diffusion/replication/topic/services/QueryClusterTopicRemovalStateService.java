/*
 * Answers a cluster query about the removal state of a topic identified by path. The path is
 * looked up in the local topic tree. A topic found here has its state queried from the removal
 * context by topic id, and the answer is sent when that asynchronous query completes; an absent
 * topic gets an immediate fixed response. Holds only its two collaborators, which are never
 * reassigned.
 */
package com.dortaria.diffusion.replication.topic.services;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.commands.routing.TopicRemovalClusterStateRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.removal.TopicRemovalContext;

import net.jcip.annotations.Immutable;

/**
 * Queries topic removal state across cluster.
 *
 */
@Immutable
public final class QueryClusterTopicRemovalStateService implements
    CommandService<TopicRemovalClusterStateRequest, TopicRemovalStateResponse, Object> {

    private final TopicTree theTopicTree;
    private final TopicRemovalContext theTopicRemovalContext;

    public QueryClusterTopicRemovalStateService(
        final TopicTree topicTree,
        final TopicRemovalContext topicRemovalContext) {
        this.theTopicTree = topicTree;
        this.theTopicRemovalContext = topicRemovalContext;

    }

    @Override
    public void onRequest(
        final Object session,
        final TopicRemovalClusterStateRequest request,
        final ServiceCallback<TopicRemovalStateResponse> callback) {

        final Topic topic = theTopicTree.findTopic(request.getTopicPath());
        if (topic != null) {
            // The callback is answered when the future completes, not necessarily on this thread,
            // so onRequest may return before the response is sent.
            theTopicRemovalContext
                .queryTopicRemovalState(topic.getTopicId())
                .thenAccept(callback::respond);
        }
        else {
            // The topic does not exist here, so there are no subscriptions to it.
            callback.respond(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
