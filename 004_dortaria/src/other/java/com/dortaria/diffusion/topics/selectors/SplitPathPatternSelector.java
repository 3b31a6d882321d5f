/*
 * Matches topic paths part by part against a list of compiled regular expressions, one per path
 * part. create splits the base on '/', compiles each part, and records in index how many parts the
 * prefix has. confirmSelects checks a single path, first by part count according to the descendant
 * qualifier and then pattern by pattern. selectFrom walks the tree below the prefix node, picks
 * each node's pattern by index plus depth, and hands the nodes that match the last pattern to
 * selectDescendants.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.function.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * Represents a selector which contains a set of Java Regular Expression
 * patterns against which will be matched the various parts of the topic path
 * after that path is split on the path separator character.
 */
@Immutable
final class SplitPathPatternSelector extends AbstractTopicSelector {

    /**
     * Create a new selector for use prior to ranking.
     * 
     * @param components
     *            a {@link SelectorComponents} instance.
     * @return the split path pattern selector.
     */
    public static SplitPathPatternSelector create(SelectorComponents components) {
        final String remainder = components.getRemainder();
        final String prefix = components.getPrefix();
        // index is the number of prefix parts; for example, prefix "a/b" gives 2. The empty prefix
        // is handled separately because splitting "" yields one empty part, not zero.
        final int index = prefix.isEmpty() ? 0 : TopicPathUtilities.splitPath(prefix).length;

        final String[] partExpressions = TopicPathUtilities.splitPath(components.getBase());
        final List<Pattern> patterns = new ArrayList<Pattern>(partExpressions.length);
        for (int i = 0; i < partExpressions.length; ++i) {
            // Each base part becomes one pattern, kept in order. The part number and the whole
            // remainder go into the description passed to compileRegularExpression.
            patterns.add(compileRegularExpression(partExpressions[i], "part #" + i + " of \"" + remainder + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return new SplitPathPatternSelector(patterns, index, components);
    }

    private final List<Pattern> patterns;
    private final int index;

    private SplitPathPatternSelector(List<Pattern> patterns, int index, SelectorComponents components) {
        super(components);
        this.patterns = patterns;
        this.index = index;
    }

    /**
     * @see InternalTopicSelector#confirmSelects(String)
     */
    @Override
    public boolean confirmSelects(String topicPath) {
        // splitPath keeps empty parts, so "a//b" has three parts and a trailing '/' adds an empty
        // last part.
        final String[] parts = TopicPathUtilities.splitPath(topicPath);
        // The qualifier sets the allowed part count against the pattern count n. MATCH needs
        // exactly n, DESCENDANTS_OF_MATCH needs more than n, and any other value needs at least n.
        // With n = 2, "a/b/c" fails MATCH but passes the other two.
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
        // Each of the first n parts must match its pattern in full, because matches is used rather
        // than find. Parts past n are not checked, and the length checks above keep parts[i] in
        // range.
        int i = 0;
        for (Pattern p : patterns) {
            if (!p.matcher(parts[i]).matches()) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * @see InternalTopicSelector#selectFrom(com.dortaria.diffusion.topics.selectors.InternalTopicSelector
     *      .TreeRoot, Function,Collection)
     */
    @Override
    public <T extends InternalTopicSelector.TreeNode<T>, R> void selectFrom(
        InternalTopicSelector.TreeRoot<T> tree,
        final Function<T, R> extract,
        final Collection<? super R> result) {

        // The search starts at the node for the common path prefix. If the tree has no such node,
        // nothing is added.
        final String prefix = getPathPrefix();
        final InternalTopicSelector.TreeRoot<T> node;
        if (prefix.isEmpty()) {
            node = tree;
        } else {
            node = tree.findByPath(prefix);
            if (node == null) {
                return;
            }
        }
        final InternalTopicSelector.TreeVisitor<T> visitor = new InternalTopicSelector.TreeVisitor<T>() {

            @Override
            public boolean visit(T node, int depth) {
                // The walk starts below the prefix node, so depth is offset by the prefix part
                // count. With index 2, a node at depth 0 is tested against pattern 2.
                final int patternIndex = index + depth;
                assert patternIndex < patterns.size();
                final Pattern pattern = patterns.get(patternIndex);
                // A mismatch returns false. True is returned only when a matched node still has
                // patterns left for deeper parts, and the assert above relies on the walk never
                // asking past the last pattern.
                if (!pattern.matcher(node.getNodeName()).matches()) {
                    return false;
                } else if (patternIndex < (patterns.size() - 1)) {
                    return true;
                } else {
                    // A node that matches the final pattern is passed to the inherited
                    // selectDescendants together with extract and result. False is then returned,
                    // just as for a mismatch.
                    selectDescendants(node, extract, result);
                    return false;
                }
            }
        };
        node.visitDescendants(visitor);
    }
}
