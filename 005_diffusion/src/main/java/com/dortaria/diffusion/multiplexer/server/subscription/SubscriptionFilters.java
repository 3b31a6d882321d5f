package com.dortaria.diffusion.multiplexer.server.subscription;

/**
 * Supplies the filter chains applied when a client subscribes. The selected variant adds selection
 * handling.
 */
public interface SubscriptionFilters {
    /**
     * @return the standard subscription filter checks.
     */
    SubscriptionFilter getSubscriptionFilter();

    /**
     * @return the standard subscription filter checks with selection support.
     */
    SubscriptionFilter getSelectedSubscriptionFilter();

    /**
     * @return the filter for checking topic type support.
     */
    SubscriptionFilter getTopicTypeFilter();
}
