/*
 * Selects topic paths whose parts after the literal prefix each pass the matching predicate built
 * by the parser, one predicate per part. The descendant qualifier is enforced by counting parts
 * after the prefix before any predicate runs; the predicates are then applied to the parts in
 * order. Parts beyond the number of predicates, which descendants have, are never tested.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import net.jcip.annotations.Immutable;

/**
 * Implements a topic selector for the split-path pattern form of topic expression.
 *
 */
@Immutable
class SplitPathPatternSelector extends AbstractNonSetTopicSelector {

    private final AbstractTopicSelectorParserImpl.StringPredicate[] predicates;

    /* package */ SplitPathPatternSelector(
            AbstractTopicSelectorParserImpl.StringPredicate[] predicates,
            String[] literals,
            SelectorComponents components) {
        super(components);
        this.predicates = predicates;
    }

    @SuppressWarnings("null")
    @Override
    public final boolean confirmSelects(String topicPath, DescendantQualifier dq) {
        // A prefix of "a/b" gives 4, the index just past its trailing separator; an empty prefix
        // starts at 0.
        int s = suffixStart();
        final int parts = TopicPathUtilities.countParts(topicPath, s);
        // MATCH needs exactly one part per predicate, DESCENDANTS_OF_MATCH needs more parts than
        // predicates, and the remaining qualifier needs at least as many.
        switch (dq) {
            case MATCH:
                if (parts != predicates().length) {
                    return false;
                }
                break;
            case DESCENDANTS_OF_MATCH:
                if (parts <= predicates().length) {
                    return false;
                }
                break;
            default:
                if (parts < predicates().length) {
                    return false;
                }
                break;
        }
        // For prefix "a", two predicates and the topic "a/x/y", s starts at 2: the first test
        // covers "x" (indices 2 to 3), and the second, finding no further '/', covers "y" up to
        // the end of the path.
        for (final AbstractTopicSelectorParserImpl.StringPredicate p: predicates()) {
            final int e = topicPath.indexOf('/', s);
            if (e == -1) {
                // Last part of the path
                return p.test(topicPath, s, topicPath.length());
            } else if (!p.test(topicPath, s, e)) {
                return false;
            }
            s = e + 1;
        }
        // Meaning of descendants qualifier verified through part count
        return true;
    }

    private int suffixStart() {
        final String pathPrefix = getPathPrefix();
        return pathPrefix.isEmpty() ? 0 : pathPrefix.length() + 1;
    }

    protected final AbstractTopicSelectorParserImpl.StringPredicate[] predicates() {
        return predicates;
    }
}
