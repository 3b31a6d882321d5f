package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicPathSelector;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicPathSelector} implementation.
 *
 */
@Immutable
public final class TopicPathSelectorImpl extends AbstractTopicSelector implements TopicPathSelector {

    /**
     * Constructs for a textual remainder (following the type prefix).
     *
     * @param topicName The expression remainder without the type prefix
     * @return The selector
     */
    public static TopicPathSelectorImpl create(String topicName) {
        // The canonical form becomes the remainder, so the expression, equality and getPath all
        // use it. Empty paths and empty parts are accepted here.
        return new TopicPathSelectorImpl(TopicPathUtilities.canonicalisePath(topicName));
    }

    private TopicPathSelectorImpl(String topicName) {
        super(Type.PATH, topicName);
    }

    @Override
    public String getPath() {
        return getRemainder();
    }

    @Override
    public boolean selects(String topicPath) {
        // A null path is never selected. The argument is canonicalised, so "/a/" selects the same
        // topic as "a".
        return topicPath != null && getPath().equals(TopicPathUtilities.canonicalisePath(topicPath));
    }

    @Override
    public <T> void selectFrom(TreeNode<T> tree, Collection<? super T> result) {
        final TreeNode<T> node = tree.findByPath(getPath());
        if (node != null) {
            result.add(node.getContent());
        }
    }
}
