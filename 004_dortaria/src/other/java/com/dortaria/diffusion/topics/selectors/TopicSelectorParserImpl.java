/*
 * Turns selector expression strings into InternalTopicSelector instances, reusing earlier results
 * through a shared cache. parse checks the cache and on a miss calls parseExpression. That method
 * reads the type from the leading character in parseComponents, then builds a PathSelector, a
 * pattern selector, or a SelectorSet. A set's members are parsed recursively through parse, so
 * each member is cached as well.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A parser for topic selector expressions.
 */
@Immutable
public final class TopicSelectorParserImpl implements TopicSelectorParser {

    /**
     * All parse calls share this cache, keyed by the exact expression text. ">a" and "a" are
     * therefore stored separately even though they give the same remainder.
     */
    private final Cache<String, InternalTopicSelector> cache;

    /**
     * @param cache
     *            the cache of parsed selectors to be used by the parser.
     */
    public TopicSelectorParserImpl(Cache<String, InternalTopicSelector> cache) {
        this.cache = cache;
    }

    /**
     * @see com.dortaria.diffusion.topics.selectors.TopicSelectorParser#parse(String)
     */
    @Override
    public InternalTopicSelector parse(String expression) throws IllegalArgumentException {
        // A null result means a cache miss. If parseExpression throws IllegalArgumentException,
        // nothing is put, so invalid expressions are never cached.
        final InternalTopicSelector existing = cache.get(expression);
        if (existing != null) {
            return existing;
        }
        final InternalTopicSelector parsed = parseExpression(expression);
        cache.put(expression, parsed);
        return parsed;
    }

    /**
     * @see TopicSelectorParser#selectorSet(Collection)
     */
    @Override
    public InternalTopicSelector selectorSet(Collection<InternalTopicSelector> selectors) {
        return SelectorSet.create(selectors);
    }

    /**
     * @see TopicSelectorParser#asInternalSelector(TopicSelector)
     */
    @Override
    public InternalTopicSelector asInternalSelector(TopicSelector selector) {
        try {
            // Any selector that does not implement InternalTopicSelector is rejected with
            // IllegalArgumentException, and the ClassCastException is kept as the cause.
            return InternalTopicSelector.class.cast(selector);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("TopicSelectors must be created using the API", e); //$NON-NLS-1$
        }
    }

    /**
     * @see com.dortaria.diffusion.topics.selectors.TopicSelectorParser#topicPathToSelector(String)
     */
    @Override
    public PathSelector topicPathToSelector(String topicPath) {
        // This builds the PATH components straight from topicPath and never goes through
        // parseComponents or the cache.
        return new PathSelector(SelectorComponents.create(TopicSelector.Type.PATH, topicPath));
    }

    /**
     * Parses an expression into an internal topic selector.
     * 
     * @param expression
     *            the topic selector expression
     * @return an {@link InternalTopicSelector}
     */
    private InternalTopicSelector parseExpression(final String expression) throws IllegalArgumentException {
        final SelectorComponents components = parseComponents(expression);

        // When the components report usePathSelector, a PathSelector is built whatever the type.
        if (components.usePathSelector()) {
            return new PathSelector(components);
        }
        switch (components.getType()) {
        case SPLIT_PATH_PATTERN:
            return SplitPathPatternSelector.create(components);
        case FULL_PATH_PATTERN:
            return FullPathPatternSelector.create(components);
        // This branch is reached by SELECTOR_SET and by any type other than the two pattern types.
        // The remainder is split on "////" not followed by '/', so "#>a////?b" gives members ">a"
        // and "?b". An empty remainder gives an empty set, and SelectorSet.create flattens any
        // nested sets.
        default:
            final String[] split = SelectorSet.splitRemainder(components.getRemainder());
            final List<InternalTopicSelector> selectors = new ArrayList<InternalTopicSelector>(split.length);
            for (String e : split) {
                selectors.add(parse(e));
            }
            return selectorSet(selectors);
        }
    }

    /**
     * @param expression
     *            a topic selector expression.
     * @return a description of a selector
     * @throws IllegalArgumentException
     *             if {@literal expression} cannot be parsed.
     */
    private static SelectorComponents parseComponents(String expression) {
        final TopicSelector.Type type;
        final String remainder;
        // The empty string is rejected here, before charAt(0) could throw.
        if (expression.isEmpty()) {
            throw new IllegalArgumentException("Empty expression"); //$NON-NLS-1$
        }
        final char first = expression.charAt(0);
        // '#', '*', '?' and '>' select a type and are stripped from the remainder. '$', '&', '%'
        // and '<' are rejected. Any other first character makes the whole expression a path, so
        // "a/b" and ">a/b" give the same remainder.
        switch (first) {
        case '#':
            type = TopicSelector.Type.SELECTOR_SET;
            remainder = expression.substring(1);
            break;
        case '*':
            type = TopicSelector.Type.FULL_PATH_PATTERN;
            remainder = expression.substring(1);
            break;
        case '?':
            type = TopicSelector.Type.SPLIT_PATH_PATTERN;
            remainder = expression.substring(1);
            break;
        case '>':
            type = TopicSelector.Type.PATH;
            remainder = expression.substring(1);
            break;
        case '$':
        case '&':
        case '%':
        case '<':
            throw new IllegalArgumentException("Unknown expression type: " + expression); //$NON-NLS-1$
        default:
            type = TopicSelector.Type.PATH;
            remainder = expression;
        }

        return SelectorComponents.create(type, remainder);
    }
}
