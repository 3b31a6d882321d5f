/*
 * Immutable pairing of a topic selector with a SELECT or DESELECT instruction. Equality and
 * hashing both use the selector and the type, so the two stay consistent.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicSelection}.
 */
@Immutable
public final class TopicSelectionImpl implements TopicSelection {
    private final TopicSelector theSelector;
    private final Type theType;

    /**
     * Constructs an instance.
     *
     * @param selector Selector
     * @param type Type
     */
    public TopicSelectionImpl(TopicSelector selector, Type type) {

        this.theSelector = selector;
        this.theType = type;
    }

    @Override
    public Type getType() {
        return theType;
    }

    @Override
    public TopicSelector getSelector() {
        return theSelector;
    }

    @Override
    public int hashCode() {

        return Objects.hash(
            theSelector,
            theType
        );
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        // The pattern match rejects null and any other TopicSelection implementation, so only
        // instances of this class can compare equal.
        if (!(obj instanceof TopicSelectionImpl other)) {
            return false;
        }

        // Objects.hash in hashCode accepts a null selector, but this line calls equals on it, so
        // instances compared here need a non-null selector.
        return theType == other.theType &&
                theSelector.equals(other.theSelector);
    }

    @Override
    public String toString() {

        return "TopicSelection [Selector=" + theSelector + ", Type=" + theType + "]";
    }
}
