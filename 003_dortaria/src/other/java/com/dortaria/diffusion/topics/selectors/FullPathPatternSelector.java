package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collection;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * {@link TopicSelector} that selects topics using a single pattern over the full path.
 *
 */
@Immutable
final class FullPathPatternSelector extends AbstractPatternSelector {

    private final Pattern selectFromPattern;
    private final Pattern selectsPattern;

    /**
     * Constructs for a textual remainder (following the type prefix).
     *
     * @param remainder The expression remainder without the type prefix
     * @return The selector
     * @throws IllegalArgumentException If the remainder could not be parsed as a regular expression
     */
    public static FullPathPatternSelector parseRemainder(String remainder) {
        final Pair<DescendantQualifier, String> parsedMode = parseMode(remainder);
        final DescendantQualifier descendantQualifier = parsedMode.getFirst();
        final String baseRegex = parsedMode.getSecond();

        // "////" is the selector set delimiter, so it cannot appear in a pattern
        if (baseRegex.contains("////")) {
            throw new IllegalArgumentException("Regular expression contains illegal sequence \"////\"");
        }

        // This pattern has no descendant suffix. selectFrom matches it against node paths and adds
        // descendants through the tree rather than through the pattern.
        final Pattern selectFromPattern = compileRegularExpression(
            baseRegex,
            "in full path pattern \"" + remainder + "\"");

        final String regex;
        // For base "a/b": MATCH uses "a/b". DESCENDANTS_OF_MATCH uses "(?:a/b)/.+", which matches
        // "a/b/c" but not "a/b". The default uses "(?:a/b)(?:$|/.+)", which matches both.
        switch (descendantQualifier) {
            case MATCH:
                regex = baseRegex;
                break;
            case DESCENDANTS_OF_MATCH:
                regex = "(?:" + baseRegex + ")/.+";
                break;
            default:
                regex = "(?:" + baseRegex + ")(?:$|/.+)";
                break;
        }

        final Pattern selectsPattern = compileRegularExpression(
            regex,
            "in full path pattern \"" + remainder + "\"");

        return new FullPathPatternSelector(
            remainder,
            selectFromPattern,
            descendantQualifier,
            selectsPattern);
    }

    /**
     * Creates an instance.
     *
     * @param remainder the remainder
     * @param selectFromPattern the pattern to use to select from a tree
     * @param descendantQualifier the descendant qualifier
     * @param selectsPattern the pattern to use to select a topic
     */
    private FullPathPatternSelector(
        String remainder,
        Pattern selectFromPattern,
        DescendantQualifier descendantQualifier,
        Pattern selectsPattern) {
        super(Type.FULL_PATH_PATTERN, remainder, descendantQualifier);
        this.selectFromPattern = selectFromPattern;
        this.selectsPattern = selectsPattern;
    }

    @Override
    public boolean selects(String topicPath) {
        // A null path is never selected. Paths are canonicalised first, so "/a/b/" is tested as
        // "a/b", and matches() requires the whole path to match.
        return topicPath != null &&
            selectsPattern.matcher(TopicPathUtilities.canonicalisePath(topicPath)).matches();
    }

    @Override
    public <T> void selectFrom(InternalTopicSelector.TreeNode<T> tree, final Collection<? super T> result) {
        tree.visitDescendants(
            new InternalTopicSelector.TreeVisitor<T>() {
                @Override
                public boolean visit(InternalTopicSelector.TreeNode<T> node, int depth) {
                    if (selectFromPattern.matcher(node.getNodePath()).matches()) {

                        final DescendantQualifier dq = getDescendantQualifier();

                        if (dq.includesMatch()) {
                            result.add(node.getContent());
                        }

                        // The descendants have already been added, so returning false skips them.
                        // For MATCH the visitor returns true and keeps descending, so deeper nodes
                        // can still match.
                        if (dq.includesDescendants()) {
                            node.addAllDescendants(result);
                            // Visiting it's descendants is redundant
                            return false;
                        }
                    }
                    return true;
                }
            });
    }
}
