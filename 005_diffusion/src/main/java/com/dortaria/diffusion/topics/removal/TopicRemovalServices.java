package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Services for removing topics.
 */
public interface TopicRemovalServices {

    /**
     * Removes the topics a selector selects, as a principal.
     *
     * @param authenticatedPrincipal the principal removing the topics
     * @param selector the selector
     * @param callback given the number of topics removed
     */
    void removeTopics(
        AuthenticatedPrincipal authenticatedPrincipal,
        InternalTopicSelector selector,
        CommandService.ServiceCallback<Integer> callback);
}
