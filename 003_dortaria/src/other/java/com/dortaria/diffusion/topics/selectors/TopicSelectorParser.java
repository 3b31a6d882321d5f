package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Collection;

/**
 * Parser for topic selector expressions.
 *
 */
public interface TopicSelectorParser {

    /**
     * Determine the type of a topic selector expression.
     *
     * @param expression selector expression
     * @return type of selector
     * @exception IllegalArgumentException if the expression string is invalid
     */
    TopicSelector.Type expressionType(String expression)
        throws IllegalArgumentException;

    /**
     * Parse a topic selector expression.
     *
     * @param expression topic selector expression
     * @return parsed expression
     * @exception IllegalArgumentException if the expression string is invalid
     */
    InternalTopicSelector parse(String expression)
        throws IllegalArgumentException;

    /**
     * Create selector set from individual selectors.
     *
     * @param selectors individual selectors
     * @return topic selector set
     */
    InternalTopicSelector selectorSet(
        Collection<InternalTopicSelector> selectors);

    /**
     * Determine whether the expression string has a valid expression prefix.
     *
     * @param expression expression string
     * @return {@code true} if there is a valid expression prefix
     */
    boolean hasValidPrefix(String expression);

    /**
     * Casts the provided selector to an internal selector.
     *
     * @param selector to be cast
     * @return selector as an {@link InternalTopicSelector}
     * @exception IllegalArgumentException if the selector was not created
     * using the API
     */
    InternalTopicSelector asInternalSelector(TopicSelector selector);

    /**
     * Create a new path selector that matches exactly the specified path.
     *
     * @param topicPath topic path
     * @return exact path selector
     */
    PathSelector topicPathToSelector(String topicPath);
}
