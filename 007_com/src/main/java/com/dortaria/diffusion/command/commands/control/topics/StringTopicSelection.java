/*
 * Immutable pairing of a topic selector's expression string with a TopicSelection.Type. Only the
 * string is kept, so two selections built from different selector objects that have the same
 * expression and type are equal and hash alike.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A Topic Selector Expression and the type of selection it represents.
 *
 */
@Immutable
public final class StringTopicSelection {

    private final String theSelectorExpression;
    private final TopicSelection.Type theType;

    /**
     * Constructor.
     *
     * @param selector selector
     * @param type selection type
     */
    public StringTopicSelection(TopicSelector selector, TopicSelection.Type type) {
        // Only the expression is taken from the selector; the selector object itself is not
        // retained.
        this(selector.getExpression(), type);
    }

    /**
     * Constructor.
     *
     * @param selectorExpression selector expression
     * @param type selection type
     */
    public StringTopicSelection(String selectorExpression, TopicSelection.Type type) {
        this.theSelectorExpression = selectorExpression;
        this.theType = type;
    }

    public TopicSelection.Type getType() {
        return theType;
    }

    public String getSelectorExpression() {
        return theSelectorExpression;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSelectorExpression, theType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringTopicSelection)) {
            return false;
        }
        final StringTopicSelection other = (StringTopicSelection) obj;
        // The type is compared with ==, so equality needs the same type instance; the expression
        // is dereferenced and must be non-null.
        return theType == other.theType
              && theSelectorExpression.equals(other.theSelectorExpression);
    }

    @Override
    public String toString() {
        // The label reads TopicSelection rather than the class's simple name.
        return "TopicSelection [Selector=" + theSelectorExpression + ", Type=" + theType + "]";
    }

}
