/*
 * Value object pairing a topic selector with whether it is being added or removed. Equality and
 * hashing cover both fields, so events can be compared or used as keys.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * An immutable topic selection event.
 */
@Immutable
public final class TopicSelectionEvent {
    private final InternalTopicSelector selector;
    private final TopicSelectionType action;

    /**
     * Constructor.
     *
     * @param selector the selector being selected
     * @param action the action being applied to the selector
     */
    public TopicSelectionEvent(InternalTopicSelector selector, TopicSelectionType action) {
        this.selector = selector;
        this.action = action;
    }

    /**
     * @return the selector
     */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    /**
     * @return the selection type
     */
    public TopicSelectionType getSelectionType() {
        return action;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Both fields are dereferenced, so they must be non-null. With action hash a and selector
        // hash s the result is 31 * (31 + a) + s, wrapping on int overflow.
        int result = 31 + action.hashCode();
        result = prime * result + selector.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object != null && object.getClass().equals(getClass())) {
            final TopicSelectionEvent event = (TopicSelectionEvent)object;
            // The enum action is compared by identity and the selector by its own equals.
            return action == event.action && event.selector.equals(selector);
        }
        return false;
    }

    @Override
    public String toString() {
        // Gives the action, then the selector, separated by a space, for example ADD followed by
        // the selector's text.
        return String.format("%s %s", action, selector);
    }
}
