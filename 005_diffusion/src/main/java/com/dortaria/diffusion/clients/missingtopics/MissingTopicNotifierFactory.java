package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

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
}
