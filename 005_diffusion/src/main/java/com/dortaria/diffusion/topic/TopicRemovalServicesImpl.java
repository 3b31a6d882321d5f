package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.topics.removal.TopicRemovalServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Implementation of {@link TopicRemovalServices}.
 *
 */
public class TopicRemovalServicesImpl implements TopicRemovalServices {

    private final TopicServices topicServices;

    /**
     * Constructor.
     */
    public TopicRemovalServicesImpl(TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    public void removeTopics(
        AuthenticatedPrincipal authenticatedPrincipal,
        InternalTopicSelector selector,
        CommandService.ServiceCallback<Integer> callback) {

        // Responds synchronously with the local count only. The replication subclass overrides
        // this to add removals from the owning partitions.
        callback.respond(removeTopics(authenticatedPrincipal, selector));
    }

    /**
     * Remove topics matching the selector.
     * <p>
     * The removal runs with the given authenticated principal set as the current principal.
     *
     * @param authenticatedPrincipal The principal for authorisation in the enforcement layer.
     * @param selector The selector matching the topics to remove.
     *
     * @return The number of topics removed.
     */
    protected final int removeTopics(
        AuthenticatedPrincipal authenticatedPrincipal,
        InternalTopicSelector selector) {

        // The principal is set only for the duration of this block and is restored on exit,
        // including when removal throws. This keeps it from carrying over to later work on the
        // same thread.
        try (CurrentPrincipal.RestoreAuthentication ra =
                 CurrentPrincipal.withAuthenticatedPrincipal(authenticatedPrincipal)) {
            // Replicated and reference topics are excluded here, so a caller that needs them
            // removed must reach their owners separately.
            return topicServices.removeNonReplicatedNonReferenceTopics(selector, OperationType.APPLICATION);
        }
    }
}
