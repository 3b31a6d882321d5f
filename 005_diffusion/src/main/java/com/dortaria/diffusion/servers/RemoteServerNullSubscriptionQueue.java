package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;

/**
 * Trivial subscription queue.
 *
 */
/* package */final class RemoteServerNullSubscriptionQueue implements RemoteServerSubscriptionQueue {

    /* package */static final RemoteServerSubscriptionQueue NULL_QUEUE = new RemoteServerNullSubscriptionQueue();

    /**
     * A private constructor makes NULL_QUEUE the only instance. Every operation ignores its
     * arguments.
     */
    private RemoteServerNullSubscriptionQueue() {
        // no op
    }

    @Override
    public void subscribe(TopicViewModel view) {
        // no op
    }

    @Override
    public void unsubscribe(List<String> topics) {
        // no op
    }

    @Override
    public void clear() {
        // no op
    }
}
