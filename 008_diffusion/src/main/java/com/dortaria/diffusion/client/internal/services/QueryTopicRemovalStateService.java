package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.receiver.Service;

import java.util.concurrent.CompletionStage;

/**
 * A {@link Service} that answers a remote server's queries about the removal
 * state of a topic it has sent to this session.
 */
public class QueryTopicRemovalStateService
    implements Service<TopicRemovalStateRequest, TopicRemovalStateResponse, InternalSession> {

    private final RemoteServerTopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the {@link RemoteServerTopicRouting} that resolves
     *        the topic and asks its query handler
     */
    public QueryTopicRemovalStateService(RemoteServerTopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public CompletionStage<TopicRemovalStateResponse> onRequest(
            InternalSession session,
            TopicRemovalStateRequest request) {

        return topicRouting.queryTopicRemovalState(request.getTopicId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
