package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.Collection;

/**
 * Parses expressions and composes them into {@link TopicSelector}s.
 */
public interface TopicSelectorParser {

    /**
     * @param expression
     *            a topic selector expression
     * @return a {@link TopicSelector}
     * @throws IllegalArgumentException
     *             if the expression is invalid
     */
    public abstract InternalTopicSelector parse(String expression) throws IllegalArgumentException;

    /**
     * @param selectors
     *            the individual selectors comprising the set.
     * @return a composite {@link SelectorSet}.
     */
    public abstract InternalTopicSelector selectorSet(Collection<InternalTopicSelector> selectors);

    /**
     * @param selector
     *            a user-implemented {@link TopicSelector}
     * @return the {@link InternalTopicSelector}
     */
    InternalTopicSelector asInternalSelector(TopicSelector selector);

    /**
     * Find the {@link PathSelector} expression that will match on topic path.
     * 
     * @param topicPath
     *            the topic path
     * @return the path expression
     */
    PathSelector topicPathToSelector(String topicPath);
}
