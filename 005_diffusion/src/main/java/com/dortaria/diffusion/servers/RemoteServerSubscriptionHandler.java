package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * Simple interface for handling subscription and unsubscription.
 * <P>
 * Used when queueing subscription and unsubscription with the associated
 * {@link RemoteServerSubscriptionQueue}.
 */
interface RemoteServerSubscriptionHandler {

    /**
     * Subscribe.
     *
     * @param view a topic view
     */
    void subscribeView(TopicViewModel view);

    /**
     * Unsubscribe.
     *
     * @param topics a list of topic selectors
     */
    void unsubscribe(List<String> topics);
}
