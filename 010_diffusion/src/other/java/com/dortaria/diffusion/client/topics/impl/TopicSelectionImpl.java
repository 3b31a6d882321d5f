/*
 * Pairs a topic selector with SELECT or DESELECT as an immutable value. Equality and hashing
 * depend on both fields, so operations on the same selector with different types stay distinct.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Standard immutable implementation for a topic selection operation.
 */
@Immutable
public final class TopicSelectionImpl implements TopicSelection {

    /**
     * hashCode tolerates a null selector through Objects.hash. equals, however, calls
     * theSelector.equals once the types match, so a null selector throws there.
     */
    private final TopicSelector theSelector;
    private final Type theType;

    /**
     * Constructor.
     */
    public TopicSelectionImpl(
        TopicSelector selector,
        Type type) {

        theSelector = selector;
        theType = type;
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
        return Objects.hash(theSelector, theType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicSelectionImpl)) {
            return false;
        }
        final TopicSelectionImpl other = (TopicSelectionImpl) obj;
        return theType == other.theType
            && theSelector.equals(other.theSelector);
    }

    @Override
    public String toString() {
        return "TopicSelection [Selector=" + theSelector + ", Type=" + theType + "]";
    }

}
