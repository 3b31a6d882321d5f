package com.dortaria.diffusion.topics.selectors;

import java.util.List;

/**
 * The server-side version of {@link TopicSelectorParser}, producing {@link InternalTopicSelector}s.
 * This allows the methods for creating internal topic selectors from structured data to be found in the same place
 * as the method for parsing internal topic selectors from strings, while not being exposed in the client-side
 * interface.
 */
public interface ServerTopicSelectorParser
extends TopicSelectorParser {

    /**
     * Parse an {@link InternalTopicSelector} expression.
     *
     * @param expression Is interpreted as an {@link InternalTopicSelector} expression.
     *
     * @return A selector based on {@code expression}.
     *
     * @throws IllegalArgumentException If {@code expression} is not a valid selector expression.
     *
     * @see InternalTopicSelector
     */
    @Override
    InternalTopicSelector parse(String expression) throws IllegalArgumentException;

    /**
     * Create an {@link InternalTopicSelector} that selects a topic if any of the given selectors does.
     *
     * @param selectors the selectors to merge together.
     *
     * @return a set containing the same topic selectors as {@code selectors}
     */
    InternalTopicSelector serverSelectorSet(List<InternalTopicSelector> selectors);

    /**
     * Create an {@link InternalTopicSelector} with the given {@link InternalTopicSelector.Type#PATH} expression.
     *
     * @param topicPath Is interpreted as a literal path expression with no special characters.
     *
     * @return an internal selector based on {@code topicPath}.
     */
    InternalTopicSelector topicPathToSelector(String topicPath);
}
