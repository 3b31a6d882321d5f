package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * Extract {@link MissingTopicNotifier}s for {@link FanOutLink}s for subscriptions on this
 * server.
 *
 */
public interface FanOutMissingTopicNotifiers {

    /**
     * Return whether there are any registered missing topic notifiers.
     *
     * @param origin The session for which subscription is being requested.
     * @param selector The selector for the topics for which subscription is being requested.
     * @return True if there are {@link MissingTopicNotifier}s for the subscription.
     */
    boolean hasRegisteredMissingTopicNotifiers(SessionId origin, InternalTopicSelector selector);

    /**
     * Return the list of registered {@link MissingTopicNotifier}s for the subscription.
     *
     * @param origin The session for which subscription is being requested.
     * @param selector The selector for the topics for which subscription is being requested.
     * @param selectedTopics The existing topics selected by the selector.
     * @return The list of {@link MissingTopicNotifier}s for the subscription.
     */
    List<MissingTopicNotifier> missingTopicNotifiersFor(
        SessionId origin,
        InternalTopicSelector selector,
        List<? extends Topic> selectedTopics);

}
