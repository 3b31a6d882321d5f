package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicPathSelector;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicPathSelector} implementation.
 *
 */
@Immutable
final class PathSelector extends AbstractTopicSelector implements TopicPathSelector {

    /**
     * Constructs for a textual remainder (following the type prefix).
     *
     * @param remainder The expression remainder without the type prefix
     * @return The selector
     * @throws IllegalArgumentException If the remainder contains empty parts or is empty
     */
    static PathSelector parseRemainder(String remainder) {
        // The path is canonicalised before validation. "/" and "//" both become "" and are
        // rejected. "a//b" and "///a" keep a "//" and are rejected.
        final String canonical = TopicPathUtilities.canonicalisePath(remainder);
        if (canonical.isEmpty()) {
            throw new IllegalArgumentException("Topic path must have at least one part: \"" + remainder + "\"");
        }
        if (canonical.contains("//")) {
            throw new IllegalArgumentException("Topic path contains empty part: \"" + remainder + "\"");
        }
        // The original remainder is kept for the expression and for equality, and the canonical
        // form for matching. So "/a" and "a" select the same topic but are not equal.
        return new PathSelector(remainder, canonical);
    }

    private final String path;

    PathSelector(String remainder, String path) {
        super(Type.PATH, remainder);
        this.path = path;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean selects(String topicPath) {
        return topicPath != null && path.equals(TopicPathUtilities.canonicalisePath(topicPath));
    }

    @Override
    public <T> void selectFrom(TreeNode<T> tree, Collection<? super T> result) {
        // An absent node gives null, and then nothing is added.
        TreeNode<T> node = tree.findByPath(getPath());
        if (node != null) {
            result.add(node.getContent());
        }
    }
}
