package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

/**
 * Interface for non-set topic selectors for the server-side implementation of the topic tree. This interface
 * allows implementation types to optimise performance by overriding key methods to use artifacts specific
 * to the implementation.
 */
interface NonSetServerTopicSelector extends InternalTopicSelector {

    /**
     * Return the qualifier determining how descendants are treated by a non-set selector.
     * @return a {@code DescendantQualifier}
     */
    DescendantQualifier getDescendantQualifier();

    /**
     * Return whether a candidate path should be selected by a selector with a particular {@code DescendantQualifier}.
     * @param path a candidate path
     * @param descendantQualifier override for this selector's declared qualifier
     * @return {@code true} iff the path should be selected by the given qualifier
     */
    boolean selects(String path, DescendantQualifier descendantQualifier);

    /**
     * This is the minimum number of path parts a selected topic can have. For example, prefix
     * "a/b" gives 2 with a qualifier that includes the match, and 3 with one that excludes it.
     */
    default int shortestPathLength() {
        int pathParts = TopicPathUtilities.countParts(getPathPrefix());
        return getDescendantQualifier().includesMatch() ? pathParts : pathParts + 1;
    }

    /**
     * Unbounded (Integer.MAX_VALUE) whenever descendants are included; otherwise the only possible
     * length is the shortest one.
     */
    default int longestPathLength() {
        return getDescendantQualifier().includesDescendants() ? Integer.MAX_VALUE : shortestPathLength();
    }

    @Override
    default boolean isRelated(InternalTopicSelector otherSelector) {
        // The other selector chooses the comparison, so its own override of the
        // NonSetServerTopicSelector overload is the one that applies.
        return otherSelector.isRelated(this);
    }

    @Override
    default boolean isRelated(NonSetServerTopicSelector otherSelector) {
        // Related requires compatible prefixes and overlapping [shortest, longest] part-count
        // intervals. For example, [2,2] and [1, MAX_VALUE] overlap, but [3,3] and [2,2] do not.
        final boolean relatedPrefixes = ServerTopicPathUtilities.isRelated(getPathPrefix(), otherSelector.getPathPrefix());
        return relatedPrefixes
            && this.shortestPathLength() <= otherSelector.longestPathLength()
            && otherSelector.shortestPathLength() <= this.longestPathLength();
    }

    @Override
    default boolean allComponentsAreSubSelectorsOf(InternalTopicSelector otherSelector) {
        // Unchecked cast: the precondition is that otherSelector is a non-set selector; any other
        // type throws ClassCastException.
        NonSetServerTopicSelector otherNonSetSelector = (NonSetServerTopicSelector) otherSelector;
        String topicPathPrefix = getPathPrefix();
        switch (otherNonSetSelector.getDescendantQualifier()) {
            // Only this selector's prefix is checked: if the other selects the prefix, it also
            // selects everything below it.
            case MATCH_AND_DESCENDANTS:
                return otherNonSetSelector.selects(topicPathPrefix);
            // The other excludes its matched node. This selector must therefore also exclude its
            // match or be no shorter, and the prefix is tested as if the other included its match.
            case DESCENDANTS_OF_MATCH:
                return (getDescendantQualifier() == DescendantQualifier.DESCENDANTS_OF_MATCH
                        || otherNonSetSelector.shortestPathLength() <= this.shortestPathLength())
                    && otherNonSetSelector.selects(topicPathPrefix, DescendantQualifier.MATCH_AND_DESCENDANTS);
            // The other is MATCH and selects no descendants, so this selector must be MATCH with
            // an identical length.
            default:
                return getDescendantQualifier() == DescendantQualifier.MATCH
                    && otherNonSetSelector.shortestPathLength() == this.shortestPathLength()
                    && otherNonSetSelector.selects(topicPathPrefix);
        }
    }

    /**
     * Functional interface for a method that selects descendant nodes.
     * @param <T> an extended topic tree node type
     */
    @FunctionalInterface
    interface DescendantSelector<T extends ExtendedTreeNode<T>> {

        /**
         * Select descendant nodes from a parent node visited in a range.
         * @param parentNode a parent topic tree node
         * @param depth the parent node's depth
         * @param consumer a consumer for selected nodes
         * @param range a range of nodes for which selection should be considered
         * @param filter a filter for selected nodes
         */
        void select(T parentNode,
                    int depth,
                    Consumer<T> consumer,
                    TreeRange range,
                    TreeFilter<? super T> filter);
    }

    /**
     * Functional interface for consumers used by {@link #applyToPrefixNode}.
     * @param <T> an extended topic tree node or root
     */
    @FunctionalInterface
    interface PrefixNodeConsumer<T> {
        /**
         * depth is 0 when the root is passed, otherwise the part count of the prefix node's path.
         */
        void accept(T nodeOrRoot, int depth);
    }

    /**
     * Helper method to select nodes from descendants of the given topic node.
     *
     * @param topicNode the node from which to select descendants
     * @param consumer the consumer of selected nodes
     * @param <T> a topic tree node type
     */
    default <T extends TreeNode<T>> void selectDescendants(T topicNode, Consumer<T> consumer) {
        // The match node is emitted before its descendants; no range or filter is applied in this
        // overload.
        final DescendantQualifier dq = getDescendantQualifier();
        if (dq.includesMatch()) {
            consumer.accept(topicNode);
        }
        if (dq.includesDescendants()) {
            // Always returning true walks the whole subtree with no pruning.
            topicNode.visitDescendants((n, l) -> {
                consumer.accept(n);
                return true;
            });
        }
    }

    /**
     * Helper method to select nodes from descendants of the given topic node, filtered by a range and {@code
     * TreeFilter<T>}. This method favours potentially faster filtering of whole branches over filtering
     * of individual nodes.
     *
     * @param topicNode the node from which to select descendants
     * @param depth the node's depth
     * @param consumer the consumer of selected nodes
     * @param range the range of topic nodes to filter by
     * @param filter the filter
     * @param <T> an extended topic tree node type
     */
    default <T extends ExtendedTreeNode<T>> void selectDescendants(final T topicNode,
                                                                   final int depth,
                                                                   final Consumer<T> consumer,
                                                                   final TreeRange range,
                                                                   final TreeFilter<? super T> filter) {
        // For this visitor, false prunes the branch below the node and true continues into it.
        final ExtendedTreeRoot.TreeRangeVisitor<T> visitor = (n, d, rangeToCheck) -> {
            // Prioritise fast-fail of the predicate, then the range, then the descendants predicate.
            if (!filter.testBranch(n, d)) {
                // A rejected branch skips this node and everything below it, without testing the
                // range.
                return false;
            }
            // A node outside the range is not selected, but the walk continues into its children.
            if (!rangeToCheck.contains(n)) {
                return true;
            }
            switch (filter.test(n, d)) {
                case ACCEPT:
                    // The filter accumulates the node before the consumer receives it.
                    filter.accumulate(n, d);
                    consumer.accept(n);
                    return true;
                // LIMIT_REACHED stops descending this branch; a plain rejection keeps walking.
                case LIMIT_REACHED:
                    return false;
                default:
                    return true;
            }
        };
        final DescendantQualifier dq = getDescendantQualifier();
        // If the match node itself reaches a limit or fails its branch test, the descendants are
        // never visited.
        if (dq.includesMatch() && !visitor.visit(topicNode, depth, range)) {
            return;
        }
        if (dq.includesDescendants()) {
            topicNode.visitDescendants(visitor, depth, range);
        }
    }

    /**
     * Selects node from descendants of the given topic node in reverse order, filtered by a range and {@code
     * TreeFilter<T>}. This method favours potentially faster filtering of whole branches over filtering
     * of individual nodes.
     *
     * @param node the root node from which to select descendants
     * @param depth the node's depth
     * @param consumer the consumer of selected nodes
     * @param range the range of topic nodes to filter by
     * @param filter the filter
     * @param <T> an extended topic tree node type
     */
    default <T extends ExtendedTreeNode<T>> void reverseSelectDescendants(final T node,
                                                                          final int depth,
                                                                          final Consumer<T> consumer,
                                                                          final TreeRange range,
                                                                          final TreeFilter<? super T> filter) {
        final DescendantQualifier dq = getDescendantQualifier();

        // Descendants are emitted first and the match node last, the reverse of selectDescendants.
        // A failed branch test skips the descendants, but the node itself is still tested below.
        if (dq.includesDescendants() && filter.testBranch(node, depth)) {
            final ExtendedTreeRoot.ReverseTreeRangeVisitor<T> visitor = new ExtendedTreeRoot.ReverseTreeRangeVisitor<T>() {
                @Override
                public boolean visit(T n, int d, TreeRange rangeToCheck) {
                    // Nodes outside the range are always walked through; nodes inside it are
                    // walked only if their branch passes.
                    return !rangeToCheck.contains(n) || filter.testBranch(n, d);
                }

                @Override
                public void postOrder(T n, int d, TreeRange rangeToCheck) {
                    // Selecting in post-order emits children before their parent.
                    if (rangeToCheck.contains(n) && filter.test(n, d) == TreeFilter.TestResult.ACCEPT) {
                        filter.accumulate(n, d);
                        consumer.accept(n);
                    }
                }
            };
            node.reverseVisitDescendants(visitor, depth, range);
        }

        // The match node is tested last so that it comes after its descendants in reverse order.
        if (dq.includesMatch() && range.contains(node)
                && filter.test(node, depth) == TreeFilter.TestResult.ACCEPT) {
            filter.accumulate(node, depth);
            consumer.accept(node);
        }
    }

    /**
     * Default implementation that uses {@code sharesPrefixWithPath} as a cheap test that a path will certainly
     * be rejected.
     *
     * @return {@code DOES_NOT_SELECT} if the path does not share a prefix with the selector, otherwise
     *         {@code UNKNOWN}.
     */
    @Override
    default SelectionResult cheapSelects(String topicPath) {
        // Can only rule a path out; this default never returns SELECTS.
        return sharesPrefixWithPath(topicPath) ? SelectionResult.UNKNOWN : SelectionResult.DOES_NOT_SELECT;
    }

    /**
     * Test whether the given path shares a common path prefix with the selector.
     * @param path a topic path
     * @return iff the topic shared a common path prefix with this selector
     */
    boolean sharesPrefixWithPath(String path);

    /**
     * Apply the given consumer to the topic tree node or root that corresponds to the topic prefix. If the topic
     * prefix is empty, the consumer is applied to the root node. Otherwise the consumer is applied to the topic
     * prefix node. If the topic prefix name does not exist in the tree, nothing happens.
     *
     * @param tree the tree.
     * @param consumer the consumer to apply.
     * @param <T> the node type.
     */
    default <T extends TreeNode<T>> void applyToPrefixNode(TreeRoot<T> tree, PrefixNodeConsumer<TreeRoot<T>> consumer) {
        String prefix = getPathPrefix();
        // An empty prefix maps to the tree root at depth 0.
        if (prefix.isEmpty()) {
            consumer.accept(tree, 0);
        } else {
            @SuppressWarnings("unchecked")
            T prefixNode = (T) tree.findDescendant(prefix);
            // A prefix with no node in the tree selects nothing, and the consumer is not called.
            if (prefixNode != null) {
                // depth is the number of parts in the found node's own path.
                int depth = TopicPathUtilities.countParts(prefixNode.getPath());
                consumer.accept(prefixNode, depth);
            }
        }
    }

    /**
     * Apply the given consumer to the topic tree node or root that corresponds to the topic prefix. If the topic
     * prefix is empty, the consumer is applied to the root node. Otherwise, the consumer is applied to the topic
     * prefix node. If the topic prefix name does not exist in the tree, nothing happens.
     *
     * @param tree the tree.
     * @param consumer the consumer to apply.
     * @param <T> the node type.
     */
    default <T extends ExtendedTreeNode<T>> void applyToPrefixNodeExtended(
        ExtendedTreeRoot<T> tree,
        PrefixNodeConsumer<ExtendedTreeRoot<T>> consumer) {
        // This is the same logic as applyToPrefixNode for extended trees; keep the two in step.
        String prefix = getPathPrefix();
        if (prefix.isEmpty()) {
            consumer.accept(tree, 0);
        } else {
            @SuppressWarnings("unchecked")
            T prefixNode = (T) tree.findDescendant(prefix);
            if (prefixNode != null) {
                int depth = TopicPathUtilities.countParts(prefixNode.getPath());
                consumer.accept(prefixNode, depth);
            }
        }
    }
}
