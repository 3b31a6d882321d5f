package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A server-side implementation of a {@link FullPathPatternSelector}.
 *
 */
@Immutable
final class ServerFullPathPatternSelector extends FullPathPatternSelector implements NonSetServerTopicSelector {

    /**
     * This is the tree pattern used by patternMatches, kept here in addition to the copy passed to
     * the superclass.
     */
    private final Pattern selectTreePattern;

    /**
     * Constructor.
     *
     * @param selectTreePattern the pattern used to filter the tree.
     * @param selectsPattern the pattern used to filter selected topics.
     * @param selectorComponents extracted components for this selector.
     */
    ServerFullPathPatternSelector(Pattern selectTreePattern, Pattern selectsPattern, SelectorComponents selectorComponents) {
        super(selectTreePattern, selectsPattern, selectorComponents);
        this.selectTreePattern = selectTreePattern;
    }

    @Override
    public int shortestPathLength() {
        // The minimum is at least 1, so an empty prefix with a qualifier that includes the match
        // gives 1, not 0.
        return Math.max(1, NonSetServerTopicSelector.super.shortestPathLength());
    }

    @Override
    public int longestPathLength() {
        // The pattern can match at any depth below the prefix, so there is no upper bound whatever
        // the qualifier.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isSuperSelector(InternalTopicSelector otherSelector) {
        // Apart from the select-all case, only selectors of exactly the same class are compared;
        // anything else reports false.
        return selectsAllPaths()
                || (this.getClass().equals(otherSelector.getClass())
                && isSameBaseSuperSelector(this, (FullPathPatternSelector) otherSelector));
    }

    private boolean selectsAllPaths() {
        // This is an exact text comparison, so an equivalent pattern written differently is not
        // recognised.
        return  ".*//".equals(getRemainder());
    }

    static boolean isSameBaseSuperSelector(final AbstractNonSetTopicSelector selector1,
                                           final AbstractNonSetTopicSelector selector2) {
        final DescendantQualifier dq1 = selector1.getDescendantQualifier();
        final DescendantQualifier dq2 = selector2.getDescendantQualifier();
        // selector1 can only cover selector2 if it includes match and descendants, or if both have
        // the same qualifier.
        if (dq1.equals(DescendantQualifier.MATCH_AND_DESCENDANTS) || dq1.equals(dq2)) {
            final String remainder1 = selector1.getRemainder();
            final String remainder2 = selector2.getRemainder();
            // Compares the first max(base1, base2) characters; regionMatches returns false if
            // either remainder is shorter than that.
            return remainder1.regionMatches(
                0, remainder2, 0, Math.max(baseLength(remainder1, dq1), baseLength(remainder2, dq2)));
        }
        return false;
    }

    private static int baseLength(String remainder, DescendantQualifier dq) {
        // Base length is the remainder without the qualifier suffix; for example, length 7 with a
        // 2-character suffix gives 5.
        return remainder.length() - dq.getSuffix().length();
    }

    @Override
    public <T extends TreeNode<T>> void selectFrom(TreeRoot<T> topicTree, Consumer<T> consumer, SelectionMode selectionMode) {
        // Index mode skips the pattern test and passes every descendant of the prefix node, so
        // results may include non-matching topics.
        if (selectionMode == SelectionMode.WITH_POTENTIAL_INDEX_RESULTS) {
            String topicPrefix = getPathPrefix();
            TreeRoot<T> prefixNode;
            if (topicPrefix.isEmpty()) {
                prefixNode = topicTree;
            } else {
                prefixNode = topicTree.findDescendant(topicPrefix);
                // A missing prefix node selects nothing.
                if (prefixNode == null) {
                    return;
                }
            }
            prefixNode.visitDescendants((n, l) -> {
                // No pattern check - we're taking all of the indexed topics
                consumer.accept(n);
                return true;
            });
        } else {
            applyToPrefixNode(topicTree,
                (prefixNode, depth) -> prefixNode.visitDescendants((n, l) -> {
                    // The full-path pattern decides a match; selectDescendants then applies the
                    // qualifier.
                    if (patternMatches(n)) {
                        selectDescendants(n, consumer);
                        // When descendants are included, the subtree has just been emitted, so
                        // false avoids emitting it twice. For MATCH, the walk continues because
                        // deeper nodes may match too.
                        return !getDescendantQualifier().includesDescendants();
                    }
                    return true;
                }));
        }
    }

    @Override
    public <T extends ExtendedTreeNode<T>> void selectFrom(
        final ExtendedTreeRoot<T> topicTree,
        final TreeRange selectionRange,
        final TreeFilter<? super T> filter,
        final Consumer<T> consumer) {
        visitPrefixNode(topicTree, selectionRange, new SelectFromRangeVisitor<>(consumer, filter));
    }

    @Override
    public <T extends ExtendedTreeNode<T>> void reverseSelectFrom(
        final ExtendedTreeRoot<T> topicTree,
        final TreeRange selectionRange,
        final TreeFilter<? super T> filter,
        final Consumer<T> consumer) {
        // The visitor is chosen once by qualifier. With descendants, a match emits its whole
        // subtree and the walk stops there; without them, every node is walked and matches are
        // emitted in post-order.
        if (getDescendantQualifier().includesDescendants()) {
            visitPrefixNode(topicTree, selectionRange, new ReverseSelectFromRangeWithDescendantsVisitor<>(consumer, filter));
        } else {
            visitPrefixNode(topicTree, selectionRange, new ReverseSelectFromRangeWithoutDescendantsVisitor<>(consumer, filter));
        }
    }

    private <T extends ExtendedTreeNode<T>> void visitPrefixNode(final ExtendedTreeRoot<T> topicTree,
                                                                 final TreeRange selectionRange,
                                                                 final ExtendedTreeRoot.TreeRangeVisitor<T> visitor) {
        applyToPrefixNodeExtended(topicTree, (prefixNode, depth) -> visitor.apply(prefixNode, depth, selectionRange));

    }

    private <T extends TreeNode<?>> boolean patternMatches(final T topicNode) {
        // matches() requires the whole path to match, not a substring of it.
        return selectTreePattern.matcher(topicNode.getPath()).matches();
    }

    /**
     * Visitor used by {@link #selectFrom} to filter the results that apply to the current min/max
     * depth and keep a running total of selected nodes.
     *
     * @param <T> the node type.
     */
    private final class SelectFromRangeVisitor<T extends ExtendedTreeNode<T>> implements ExtendedTreeRoot.TreeRangeVisitor<T> {
        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;

        /**
         * Constructor.
         *
         * @param consumer the consumer for selected topics.
         * @param filter the filter for matched topics.
         */
        SelectFromRangeVisitor(final Consumer<T> consumer, final TreeFilter<? super T> filter) {
            this.consumer = consumer;
            this.filter = filter;
        }

        @Override
        public boolean visit(final T node, final int depth, final TreeRange selectionRange) {
            // A rejected branch is pruned before any pattern test.
            if (!filter.testBranch(node, depth)) {
                return false;
            }
            if (patternMatches(node)) {
                selectDescendants(node, depth, consumer, selectionRange, filter);
                // The branch is re-tested because selectDescendants has just accumulated nodes
                // into the filter.
                return !getDescendantQualifier().includesDescendants() && filter.testBranch(node, depth);
            }
            return true;
        }
    }

    /**
     * Visitor used by {@link #reverseSelectFrom} to filter the results that apply to the current min/max
     * depth and keep a running total of selected nodes. This visitor stops descending at matched nodes.
     *
     * @param <T> the node type.
     */
    private final class ReverseSelectFromRangeWithDescendantsVisitor<T extends ExtendedTreeNode<T>> implements ExtendedTreeRoot.ReverseTreeRangeVisitor<T> {
        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;

        /**
         * Constructor.
         *
         * @param consumer the consumer for selected topics.
         * @param filter the filter for matched topics.
         */
        ReverseSelectFromRangeWithDescendantsVisitor(final Consumer<T> consumer, final TreeFilter<? super T> filter) {
            this.consumer = consumer;
            this.filter = filter;
        }

        @Override
        public boolean visit(final T node, final int depth, final TreeRange selectionRange) {
            if (!filter.testBranch(node, depth)) {
                return false;
            }

            if (patternMatches(node)) {
                reverseSelectDescendants(node, depth, consumer, selectionRange, filter);
                // reverseSelectDescendants has already emitted this subtree, so false prevents
                // visiting it again.
                return false;
            }
            return true;
        }

        @Override
        public void postOrder(T node, int depth, TreeRange selectionRange) {
            // we are sending matched nodes in reverse order via reverseSelectDescendants
            // so we are not doing anything here
        }
    }

    /**
     * Visitor used by {@link #reverseSelectFrom} to filter the results that apply to the current min/max
     * depth and keep a running total of selected nodes. This visitor descends through all nodes and selects
     * matched nodes in post-order.
     *
     * @param <T> the node type.
     */
    private final class ReverseSelectFromRangeWithoutDescendantsVisitor<T extends ExtendedTreeNode<T>> implements ExtendedTreeRoot.ReverseTreeRangeVisitor<T> {
        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;

        /**
         * Constructor.
         *
         * @param consumer the consumer for selected topics.
         * @param filter the filter for matched topics.
         */
        ReverseSelectFromRangeWithoutDescendantsVisitor(final Consumer<T> consumer, final TreeFilter<? super T> filter) {
            this.consumer = consumer;
            this.filter = filter;
        }

        @Override
        public boolean visit(final T node, final int depth, final TreeRange selectionRange) {
            // Every node is walked; all filtering happens in postOrder so that deeper matches come
            // out before shallower ones.
            return true;
        }

        @Override
        public void postOrder(T node, int depth, TreeRange selectionRange) {
            // The qualifier excludes descendants here, so each matched node emits only itself.
            if (filter.testBranch(node, depth) && patternMatches(node)) {
                reverseSelectDescendants(node, depth, consumer, selectionRange, filter);
            }
        }
    }
}
