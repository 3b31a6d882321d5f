package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.List;

/**
 * Parser for topic selector expressions.
 *
 */
public interface TopicSelectorParser {

    /**
     * Parse a topic selector expression.
     *
     * @param expression topic selector expression
     * @return parsed expression
     * @exception IllegalArgumentException if the expression string is invalid
     */
    TopicSelector parse(String expression)
        throws IllegalArgumentException;

    /**
     * Create selector set from individual selectors.
     *
     * @param selectors individual selectors
     * @return topic selector set
     */
    TopicSelector selectorSet(List<? extends TopicSelector> selectors);

    /**
     * @param s a string
     * @return whether the string holds any character that has a special meaning in a regular
     * expression
     */
    static boolean containsRegexMetaCharacters(String s) {
        return SelectorComponents.containsRegexMetaCharacters(s);
    }
}
