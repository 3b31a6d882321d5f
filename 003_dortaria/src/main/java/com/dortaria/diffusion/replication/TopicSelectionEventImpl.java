package com.dortaria.diffusion.replication;

import net.jcip.annotations.Immutable;

/**
 * Simple implementation of the TopicSelectionEvent interface.
 *
 */
@Immutable
public final class TopicSelectionEventImpl implements TopicSelectionEvent {

    private final String selector;
    private final boolean subscribe;

    /**
     * @param selector
     *            the topic or pattern to select.
     * @param action
     *            S for subscribe or U for unsubscribe.
     */
    public TopicSelectionEventImpl(final String selector, final String action) {
        this.selector = selector;
        // Only an exact "S" means subscribe; any other value, including null or "s", means
        // unsubscribe.
        subscribe = "S".equals(action);
    }

    /**
     * @param selector
     *            the topic or pattern to select.
     * @param subscribe
     *            true to subscribe, false to unsubscribe.
     */
    public TopicSelectionEventImpl(final String selector, final boolean subscribe) {
        this.selector = selector;
        this.subscribe = subscribe;
    }

    @Override
    public String selector() {
        return selector;
    }

    @Override
    public boolean subscribe() {
        return subscribe;
    }

    @Override
    public int hashCode() {
        // Adds 1 for unsubscribe, so the two events for one selector hash to h and h+1. The
        // selector must not be null here.
        return selector.hashCode() + (subscribe ? 0 : 1);
    }

    @Override
    public boolean equals(Object object) {
        // An exact class match rather than instanceof, so no other TopicSelectionEvent
        // implementation ever equals this one.
        if(object == null || !object.getClass().equals(getClass())) {
            return false;
        }
        TopicSelectionEventImpl o = (TopicSelectionEventImpl) object;
        return subscribe == o.subscribe && o.selector.equals(selector);
    }
}
