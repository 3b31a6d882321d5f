package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * Service that removes the topics a selector selects, as the requesting session's principal, and
 * responds with the number of topics removed.
 */
@Immutable
public final class TopicRemovalService implements CommandService<RemoveTopicsRequest, Integer, SessionDescription> {

    private final TopicRemovalServices theTopicRemovalServices;

    /**
     * Constructor.
     *
     * @param topicRemovalServices the topic removal services
     */
    public TopicRemovalService(TopicRemovalServices topicRemovalServices) {
        theTopicRemovalServices = topicRemovalServices;
    }

    @Override
    public void onRequest(SessionDescription session, RemoveTopicsRequest request, ServiceCallback<Integer> callback) {
        theTopicRemovalServices.removeTopics(
            session,
            (InternalTopicSelector) request.getTopicSelector(),
            callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
