package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * (Un)subscribe requests to remote servers occur asynchronously, but the register for those requests completes very
 * quickly. This can result in multiple requests for (un)subscribe happening in quick succession. These requests are
 * queued and each is sent only once the previous request has completed.
 */
interface RemoteServerSubscriptionQueue {

    /**
     * Request a subscription.
     *
     * @param view a topic view
     */
    void subscribe(TopicViewModel view);

    /**
     * Request an unsubscription.
     *
     * @param topics a list of topic selectors
     */
    void unsubscribe(List<String> topics);

    /**
     * Cancel all pending requests.
     */
    void clear();
}
