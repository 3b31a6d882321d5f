/*
 * Selects one literal topic path, held as the selector's path prefix; construction fails for an
 * empty path or for one with an empty part such as "a//b". confirmSelects looks only at the path
 * length and the character just after the prefix, relying on selects having already checked that
 * the canonical path starts with the prefix at a part boundary.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicPathSelector;

import net.jcip.annotations.Immutable;

/**
 * Implements a topic selector for the simple topic path expressions.
 *
 */
@Immutable
@SuppressWarnings("javadoc")
/* package */ class PathSelector
    extends AbstractNonSetTopicSelector
    implements TopicPathSelector {

    /* package */ PathSelector(SelectorComponents components) {
        super(components);
        final String prefix = components.getPrefix();
        if (prefix.isEmpty()) {
            throw new IllegalArgumentException(
                "Topic path must have at least one part: \"" + components.getRemainder() + "\"");
        }
        if (prefix.contains("//")) {
            throw new IllegalArgumentException("Topic path contains empty part: \"" + components.getRemainder() + "\"");
        }
    }

    @Override
    public final String getPath() {
        return getPathPrefix();
    }

    @Override
    public final boolean confirmSelects(String path, DescendantQualifier dq) {
        // With path "a/b", s is 3: the topic "a/b" is an exact match, and "a/b/c" is a descendant
        // because its character at index 3 is '/'. charAt is only reached when the lengths differ.
        final int s = getPath().length();
        final boolean match = s == path.length();
        switch (dq) {
            case MATCH:
                return match;
            case DESCENDANTS_OF_MATCH:
                return !match && path.charAt(s) == '/';
            default:
                return match || path.charAt(s) == '/';
        }
    }
}
