package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import net.jcip.annotations.Immutable;

/**
 * An internal representation of a {@link TopicSelection} where the selector
 * has been resolved into a {@link InternalTopicSelector}.
 *
 */
@Immutable
public final class InternalTopicSelection {

    private final InternalTopicSelector selector;
    private final TopicSelection.Type type;

    /**
     * Constructor.
     *
     * @param selector
     * @param type the type of event.
     */
    public InternalTopicSelection(
        final InternalTopicSelector selector,
        final TopicSelection.Type type) {

        this.selector = selector;
        this.type = type;
    }

    /**
     * The selector.
     */
    public InternalTopicSelector getSelector() {
        return selector;
    }

    /**
     * The event type.
     */
    public TopicSelection.Type getSelectionType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Combines both fields that equals compares, so equal selections hash equally.
        return (31 * type.hashCode()) + selector.hashCode();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        // The class must match exactly; null or any other class is unequal.
        if (object == null || !object.getClass().equals(this.getClass())) {
            return false;
        }

        final InternalTopicSelection event = (InternalTopicSelection) object;
        return this.type == event.type && event.selector.equals(this.selector);
    }

    @Override
    public String toString() {
        // The leading empty string forces string concatenation, giving the type, a space, then the
        // selector.
        return "" + type + (" ") + selector;
    }
}
