package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;
import java.util.function.Function;

/**
 * Creates the {@link MissingTopicNotifier}s for selections of missing
 * topics.
 */
public interface MissingTopicNotifierFactory {

    /**
     * Create a notifier for the missing topic handlers registered with this
     * server.
     *
     * @param origin the session that made the selection
     * @param selector the selector
     * @return the notifier, or null if no local handler is registered for the
     *         selector
     */
    MissingTopicNotifier createLocalNotifier(SessionId origin, InternalTopicSelector selector);

    /**
     * Create a notifier for a selection: the handler registered with this
     * server for the selector, else one that another member of the cluster
     * has, and those of fan-out links and remote servers.
     *
     * @param origin the session that made the selection
     * @param handlingSession the session whose handler is asked locally
     * @param selector the selection
     * @param topicResolver resolves the topics the selection selects
     * @return the notifier, or {@code null} if nobody would be told
     */
    MissingTopicNotifier create(SessionId origin, SessionId handlingSession, InternalTopicSelector selector,
        Function<InternalTopicSelector, List<Topic>> topicResolver);
}
