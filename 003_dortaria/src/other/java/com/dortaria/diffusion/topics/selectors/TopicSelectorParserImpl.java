package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Parser for topic selector expressions.
 *
 */
@Immutable
public final class TopicSelectorParserImpl implements TopicSelectorParser {

    /**
     * Parser cache.
     */
    private final Cache<String, InternalTopicSelector> cache;

    /**
     * Implementation for a selector parser with its own cache.
     *
     * @param cache caching for selectors
     */
    public TopicSelectorParserImpl(
        Cache<String, InternalTopicSelector> cache) {
        this.cache = cache;
    }

    /**
     * Determine the type of a topic selector expression.
     *
     * @param expression selector expression
     * @return type of selector
     * @exception IllegalArgumentException if the expression string is invalid
     */
    @Override
    public TopicSelector.Type expressionType(String expression)
        throws IllegalArgumentException {
        // Checked first because charAt(0) on an empty string would throw
        // StringIndexOutOfBoundsException rather than IllegalArgumentException. A null expression
        // throws NullPointerException here.
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }

        // Only the first character decides the type and the rest is not checked here. For example,
        // ">a/b" is PATH whatever follows the prefix.
        switch (expression.charAt(0)) {
            case '>':
                return TopicSelector.Type.PATH;

            case '?':
                return TopicSelector.Type.SPLIT_PATH_PATTERN;

            case '*':
                return TopicSelector.Type.FULL_PATH_PATTERN;

            case '#':
                return TopicSelector.Type.SELECTOR_SET;

            default:
                throw new IllegalArgumentException(
                    "Unknown expression type: " + expression);
        }
    }

    /**
     * Parse a topic selector expression.
     *
     * @param expression topic selector expression
     * @return parsed expression
     * @exception IllegalArgumentException if the expression string is invalid
     */
    @Override
    public InternalTopicSelector parse(String expression)
        throws IllegalArgumentException {
        // The cache key is the whole expression, including its prefix. An invalid expression
        // throws before put, so it is never cached. Concurrent callers may both miss and both
        // parse the same key.
        final InternalTopicSelector existing = cache.get(expression);
        if (existing != null) {
            return existing;
        }
        final InternalTopicSelector parsed = parseExpression(expression);
        cache.put(expression, parsed);
        return parsed;
    }

    /**
     * Parse a topic selector expression.
     *
     * @param expression topic selector expression
     * @return parsed expression
     * @exception IllegalArgumentException if the expression string is invalid
     */
    private InternalTopicSelector parseExpression(String expression)
        throws IllegalArgumentException {
        final TopicSelector.Type type = expressionType(expression);
        // Removes the one-character prefix, so ">a/b" leaves "a/b". expressionType has already
        // rejected the empty string.
        final String remainder = expression.substring(1);

        switch (type) {
            case PATH:
                return PathSelector.parseRemainder(remainder);

            case SPLIT_PATH_PATTERN:
                return
                    SplitPathPatternSelector.parseRemainder(remainder);

            case FULL_PATH_PATTERN:
                return
                    FullPathPatternSelector.parseRemainder(remainder);

            // default cannot be reached, because expressionType throws for any other prefix. It is
            // grouped here so that every path through the switch returns.
            case SELECTOR_SET:
            default:
                final String[] split =
                    SelectorSet.splitRemainder(remainder);
                final List<InternalTopicSelector> selectors =
                    new ArrayList<>(
                        split.length);

                for (String e : split) {
                    // Elements go through parse, so each one is looked up in and added to the
                    // cache separately. If any element is invalid, the exception escapes and the
                    // set itself is not cached.
                    selectors.add(parse(e));
                }

                return selectorSet(selectors);
        }
    }

    /**
     * Create selector set from individual selectors.
     *
     * @param selectors individual selectors
     * @return topic selector set
     */
    @Override
    public InternalTopicSelector selectorSet(
        Collection<InternalTopicSelector> selectors) {
        return SelectorSet.create(selectors);
    }

    /**
     * Determine whether the expression string has a valid expression prefix.
     *
     * @param expression expression string
     * @return {@code true} if there is a valid expression prefix
     */
    @Override
    public boolean hasValidPrefix(String expression) {
        // These prefixes must match those in expressionType. An empty string throws
        // StringIndexOutOfBoundsException from charAt(0) instead of returning false.
        switch (expression.charAt(0)) {
            case '>':
            case '?':
            case '*':
            case '#':
                return true;
            default:
                return false;
        }
    }

    /**
     * Casts the provided selector to an internal selector.
     *
     * @param selector to be cast
     * @return selector as an {@link InternalTopicSelector}
     * @exception IllegalArgumentException if the selector was not created
     * using the API
     */
    @Override
    public InternalTopicSelector asInternalSelector(
        TopicSelector selector) {
        try {
            // Class.cast passes null through, so a null selector returns null rather than
            // throwing.
            return
                InternalTopicSelector.class.cast(
                    selector);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(
                "TopicSelectors must be created using the API", e);
        }
    }

    /**
     * Create a new path selector that matches exactly the specified path.
     *
     * @param topicPath topic path
     * @return exact path selector
     */
    @Override
    public PathSelector topicPathToSelector(String topicPath) {
        // The cache and the prefix check are both bypassed. The path is given without a leading
        // '>'.
        return new PathSelector(topicPath, TopicPathUtilities.canonicalisePath(topicPath));
    }
}
