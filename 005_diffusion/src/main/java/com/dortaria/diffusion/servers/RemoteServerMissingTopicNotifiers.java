package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * Provides {@link MissingTopicNotifier}s to be notified of selectors that may potentially match
 * topics managed by remote servers.
 */
public interface RemoteServerMissingTopicNotifiers {

    /**
     * Would any Missing Topic Notifiers be returned if {@link #missingTopicNotifiersFor(SessionId, InternalTopicSelector)}
     * were called with the given selector?
     *
     * @param selector the selector being considered.
     * @return true if any {@link MissingTopicNotifier} in place across all {@link RemoteServerSecondaryLink}
     * remote servers would be notified for the selector, otherwise false.
     */
    boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector);

    /**
     * Obtain the applicable {@link MissingTopicNotifier}s in place on all {@link RemoteServerSecondaryLink} remote
     * servers.
     *
     * @param origin the {@link SessionId session id} making the missing topic notifier available.
     * @param selector the {@link InternalTopicSelector} being considered.
     * @return all applicable {@link MissingTopicNotifier}s in place across all {@link RemoteServerSecondaryLink}
     * remote servers or an empty {@link List} if there are no notifiers available.
     */
    List<MissingTopicNotifier> missingTopicNotifiersFor(SessionId origin, InternalTopicSelector selector);
}
