package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.TopicSelection.Type;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A class to represent a selection that contains String based selectors.
 *
 */
@Immutable
public final class StringTopicSelection {

    /**
     * Precondition: the expression must be non-null, because equals calls its equals method
     * directly.
     */
    private final String theSelectorExpression;
    private final Type theType;

    /**
     * Constructor which accepts a non string based TopicSelector.
     *
     * @param selector
     *      the {@link TopicSelector}
     * @param type
     *      the {@link Type}
     */
    public StringTopicSelection(TopicSelector selector, Type type) {
        // Only the selector's expression string is kept. A null selector throws here before
        // delegating.
        this(selector.getExpression(), type);
    }

    /**
     * Constructor which accepts a String based selector.
     *
     * @param selector
     *      the {@link String}
     * @param type
     *      the {@link Type}
     */
    public StringTopicSelection(String selector, Type type) {
        this.theSelectorExpression = selector;
        this.theType = type;
    }

    /**
     * Get the type of selection.
     *
     * @return the {@link Type}
     */
    public Type getType() {
        return theType;
    }

    /**
     * Get the selector expression.
     *
     * @return the {@link String}
     */
    public String getSelectorExpression() {
        return theSelectorExpression;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(theSelectorExpression, theType);
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof StringTopicSelection)) {
            return false;
        }

        StringTopicSelection other = (StringTopicSelection) obj;
        // The type is compared by reference, and the expression by value.
        return theType == other.theType && theSelectorExpression.equals(other.theSelectorExpression);
    }

    @Override
    public String toString() {
        return "TopicSelection [Selector=" + theSelectorExpression + ", Type=" + theType + "]";
    }
}
