package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicSelector} that selects topics using multiple patterns to match each part of a
 * topic path.
 *
 */
@Immutable
final class SplitPathPatternSelector extends AbstractPatternSelector {

    private final List<Pattern> patterns;

    /**
     * Constructs for a textual remainder (following the type prefix).
     *
     * @param remainder The expression remainder without the type prefix
     * @return The selector, never {@code null}
     * @throws IllegalArgumentException If the remainder could not be parsed as a regular expression
     */
    public static SplitPathPatternSelector parseRemainder(String remainder) {
        final Pair<DescendantQualifier, String> parsedMode = parseMode(remainder);
        // A limit of -1 keeps empty parts. Each one becomes an empty pattern, which
        // compileRegularExpression rejects. For example, "a//b" fails at part #2 and "/a" fails at
        // part #1.
        final String[] partExpressions = TopicPathUtilities.splitPath(parsedMode.getSecond());
        final List<Pattern> patterns = new ArrayList<>(partExpressions.length);
        int i = 0;
        for (String pe : partExpressions) {
            i++;
            patterns.add(compileRegularExpression(pe, "part #" + i + " of \"" + remainder + "\""));
        }
        return new SplitPathPatternSelector(patterns, parsedMode.getFirst(), remainder);
    }

    private SplitPathPatternSelector(
        List<Pattern> patterns,
        DescendantQualifier descendantQualifier,
        String remainder) {
        super(Type.SPLIT_PATH_PATTERN, remainder, descendantQualifier);
        this.patterns = patterns;
    }

    @Override
    public boolean selects(String topicPath) {
        if (topicPath == null) {
            return false;
        }

        final String[] parts = TopicPathUtilities.splitPath(TopicPathUtilities.canonicalisePath(topicPath));

        // With two patterns: "a/b" passes MATCH and MATCH_AND_DESCENDANTS, and "a/b/c" passes
        // DESCENDANTS_OF_MATCH and MATCH_AND_DESCENDANTS. Each case guarantees parts.length is at
        // least patterns.size(), so parts[i] below is in range.
        switch (getDescendantQualifier()) {
            case MATCH:
                if (parts.length != patterns.size()) {
                    return false;
                }
                break;
            case DESCENDANTS_OF_MATCH:
                if (parts.length <= patterns.size()) {
                    return false;
                }
                break;
            default:
                if (parts.length < patterns.size()) {
                    return false;
                }
        }

        int i = 0;
        for (Pattern p : patterns) {
            if (!p.matcher(parts[i]).matches()) {
                return false;
            }
            i++;
        }

        return true;
    }

    @Override
    public <T> void selectFrom(TreeNode<T> tree, final Collection<? super T> result) {
        tree.visitDescendants(new TreeVisitor<T>() {
            @Override
            public boolean visit(TreeNode<T> node, int depth) {
                // Depth indexes patterns directly. The final branch always returns false, so nodes
                // below the last pattern level are never visited and the index stays in range.
                assert depth < patterns.size();
                final Pattern pattern = SplitPathPatternSelector.this.patterns.get(depth);
                // Returning false prunes the whole subtree, because no descendant can match when
                // an ancestor part does not.
                if (!pattern.matcher(node.getNodeName()).matches()) {
                    // Node is not in the selection, skip (and implicitly skip children)
                    return false;
                } else if (depth < patterns.size() - 1) {
                    // Potential match but the tree is not deep enough yet
                    return true;
                } else {
                    final DescendantQualifier dq = getDescendantQualifier();

                    if (dq.includesMatch()) {
                        result.add(node.getContent());
                    }

                    if (dq.includesDescendants()) {
                        node.addAllDescendants(result);
                    }

                    return false;
                }
            }
        });
    }
}
