/*
 * Contract for a link to one secondary server. It adds to RemoteServerLink the registration of
 * remote server listeners and of a topic removal state query handler, removal handling that hands
 * back the listener registrations, and missing-topic notification.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.internal.services.TopicRemovalStateQueryHandler;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.missingtopics.MissingTopicNotifier;
import com.dortaria.diffusion.dispatcher.Dispatcher;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.List;

/**
 * Interface for a secondary server link.
 */
interface RemoteServerSecondaryLink extends RemoteServerLink, TopicRemovalStateQueryHandler {
    RemoteServerRegistry.RemoteServerListenerRegistration registerListener(
        RemoteServerRegistry.RemoteServerListenerRegistration listenerRegistration,
        Dispatcher<Runnable> dispatcher);

    void unregisterListener(RemoteServerListener listener);

    RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration registerTopicRemovalStateQueryHandler(
        RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration handlerRegistration);

    void unregisterTopicRemovalStateQueryHandler(TopicRemovalStateQueryHandler handler);

    RemoteServerRegistry.TopicRemovalStateQueryHandlerRegistration getTopicRemovalStateQueryHandler();

    /**
     * The initiator link cancels its pending retry before returning its base class's list.
     */
    List<RemoteServerRegistry.RemoteServerListenerRegistration> onRemoval();

    boolean wouldNotifyMissingTopicsFor(InternalTopicSelector selector);

    MissingTopicNotifier getMissingTopicNotifier(
        SessionId sessionId,
        InternalTopicSelector selector);
}
