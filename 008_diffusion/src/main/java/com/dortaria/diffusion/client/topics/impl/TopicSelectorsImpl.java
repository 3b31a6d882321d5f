/*
 * Turns topic selector expressions into TopicSelector objects by passing each one to a single
 * parser that this instance builds once and keeps.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link TopicSelectors} that parses expressions with a {@link TopicSelectorParser}, keeping the
 * selectors it has parsed.
 */
@ThreadSafe
public final class TopicSelectorsImpl implements TopicSelectors {

    /**
     * One parser per instance, built with its own SimpleCache. The cache lives as long as this
     * object, so every parse call goes through the same parser and cache.
     */
    private final TopicSelectorParser theParser = new TopicSelectorParserImpl(new SimpleCache<>());

    @Override
    public TopicSelector parse(String expression) throws IllegalArgumentException {
        // Nothing is caught here, so an IllegalArgumentException for a bad expression comes
        // straight from the parser.
        return theParser.parse(expression);
    }
}
