/*
 * Gives the server selector constructors, with the supplied cache, to the shared parsing logic in
 * AbstractTopicSelectorParserImpl, so parsed expressions become server-side selectors.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.cache.Cache;
import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.List;

/**
 * Implementation of {@link ServerTopicSelectorParser}. This is just based on
 * {@link AbstractTopicSelectorParserImpl}.
 */
public final class ServerTopicSelectorParserImpl
extends AbstractTopicSelectorParserImpl<InternalTopicSelector>
implements ServerTopicSelectorParser {

    public ServerTopicSelectorParserImpl(Cache<String, InternalTopicSelector> cache) {
        super(
            cache,
            ServerPathSelector::new,
            ServerSplitPathPatternSelector::new,
            ServerFullPathPatternSelector::new,
            ServerSelectorSet::new);
    }

    /**
     * Builds a path selector straight from topicPath, without parsing it or going through the
     * cache.
     */
    @Override
    public ServerPathSelector topicPathToSelector(String topicPath) {
        return new ServerPathSelector(SelectorComponents.create(TopicSelector.Type.PATH, topicPath));
    }

    /**
     * Uses the superclass's set construction, with ServerSelectorSet's constructor as the factory.
     */
    @Override
    public InternalTopicSelector serverSelectorSet(List<InternalTopicSelector> selectors) {
        return selectorSet(ServerSelectorSet::new, selectors);
    }
}
