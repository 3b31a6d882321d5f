package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * Implementation of {@link TopicSelectorParser} for the client. This is just
 * based on {@link AbstractTopicSelectorParserImpl}.
 */
public final class TopicSelectorParserImpl extends AbstractTopicSelectorParserImpl<TopicSelector> {

    /**
     * Constructor.
     *
     * @param cache the cache of parsed selectors
     */
    public TopicSelectorParserImpl(Cache<String, TopicSelector> cache) {
        // Each selector kind and the selector set are built as their client-side variants.
        super(
            cache,
            PathSelector::new,
            SplitPathPatternSelector::new,
            FullPathPatternSelector::new,
            SelectorSet::new);
    }
}
