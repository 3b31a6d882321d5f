/*
 * Resolves topic selectors against the one topic tree given at construction. General selectors add
 * their matches to a fresh list through selectFrom. Path selectors look up a single topic by exact
 * path. A null selector or an unknown path gives an immutable empty list.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.TopicTreeNodeImpl;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of {@link TopicSelectorResolver} that uses
 * the existing topic tree for resolution.
 *
 */
public class TopicSelectorResolverImpl implements TopicSelectorResolver {

    private final TopicTreeNodeImpl topicTree;

    /**
     * Creates a new class instance.
     *
     * @param topicTree topic tree to use.
     */
    public TopicSelectorResolverImpl(TopicTreeNodeImpl topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public List<Topic> resolve(InternalTopicSelector selector) {
        if (selector == null) {
            return Collections.emptyList();
        }

        // A new list is built on each call, so this result is the caller's own and can be
        // modified.
        final List<Topic> result = new ArrayList<>();
        selector.selectFrom(topicTree, result);
        return result;
    }

    @Override
    public List<Topic> resolve(TopicPathSelector topicPath) {
        if (topicPath == null) {
            return Collections.emptyList();
        }

        final Topic topic = topicTree.getTopic(topicPath.getPath());
        // The one-topic result from Arrays.asList is fixed-size, and emptyList is immutable, so
        // callers must not add to either.
        return topic == null ? Collections.<Topic>emptyList() : Arrays.asList(topic);
    }
}
