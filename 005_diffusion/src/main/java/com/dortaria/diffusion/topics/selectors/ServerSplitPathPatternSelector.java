/*
 * Selects topics whose path below the selector's prefix node matches a pattern given as one
 * predicate per path part. The visitors walk down from the prefix node and test each node's last
 * part against the predicate for its level. A node at the final level goes to descendant
 * selection. An intermediate node either continues the walk or, when it has more than four
 * children and the next part is a literal, jumps straight to the one child that could match. The
 * range visitors also test each branch with the filter at its absolute depth, and the reverse
 * variant swaps in reverse descendant selection.
 */
package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Split path pattern selector for server use, based on
 * {@link SplitPathPatternSelector} and {@link NonSetServerTopicSelector}.
 * Literal parts ({@link #literals}) are looked up directly rather than visiting every child.
 */
@Immutable
final class ServerSplitPathPatternSelector
    extends SplitPathPatternSelector
    implements NonSetServerTopicSelector {

    /**
     * The literal for each part of the pattern, or {@code null} where the part is not a literal.
     */
    private final String[] literals;

    /**
     * literals is indexed by part like the predicates: literals[i] is only read after the node at
     * level i has matched, and only when i is below predicates.length.
     */
    ServerSplitPathPatternSelector(
        AbstractTopicSelectorParserImpl.StringPredicate[] predicates,
        String[] literals,
        SelectorComponents components) {

        super(predicates, literals, components);

        this.literals = literals;
    }

    @Override
    public int shortestPathLength() {
        // Add one for each part of the pattern
        return NonSetServerTopicSelector.super.shortestPathLength() + literals.length;
    }

    /**
     * The cast only runs after the class check has passed, so other is of this class.
     */
    @Override
    public boolean isSuperSelector(InternalTopicSelector other) {
        // True if this selects all paths, if the other is of the same class with the same base,
        // or if every component of the other is a sub-selector of this.
        return selectsAllPaths()
            || (getClass().equals(other.getClass())
                && ServerFullPathPatternSelector.isSameBaseSuperSelector(this, (SplitPathPatternSelector) other))
            || other.allComponentsAreSubSelectorsOf(this);
    }

    private boolean selectsAllPaths() {
        return ".*//".equals(getRemainder());
    }

    /**
     * Outside WITH_POTENTIAL_INDEX_RESULTS mode, intermediate nodes go to a consumer that does
     * nothing, so only selected nodes reach consumer.
     */
    @Override
    public <T extends TreeNode<T>> void selectFrom(
        TreeRoot<T> tree,
        Consumer<T> consumer,
        SelectionMode selectionMode) {

        Consumer<T> intermediateConsumer = selectionMode == SelectionMode.WITH_POTENTIAL_INDEX_RESULTS
            ? consumer
            : x -> {
            };
        applyToPrefixNode(
            tree,
            (node, depth) -> node.visitDescendants(
                new SelectFromVisitor<>(tree, consumer, intermediateConsumer)));
    }

    @Override
    public <T extends ExtendedTreeNode<T>> void selectFrom(
        ExtendedTreeRoot<T> tree,
        TreeRange range,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        applyToPrefixNodeExtended(
            tree,
            (node, depth) -> new SelectFromRangeVisitor<T>(tree, depth, consumer, filter).apply(node, 0, range));
    }

    @Override
    public <T extends ExtendedTreeNode<T>> void reverseSelectFrom(
        ExtendedTreeRoot<T> tree,
        TreeRange range,
        TreeFilter<? super T> filter,
        Consumer<T> consumer) {

        applyToPrefixNodeExtended(
            tree,
            (node, depth) -> new ReverseSelectFromRangeVisitor<T>(tree, depth, consumer, filter)
                .apply(node, 0, range));
    }

    /**
     * Index where the node's own last part starts: for parent path "a/b" and path "a/b/c" it is 4,
     * so the predicate sees only "c". A node with no parent path starts at 0.
     */
    private static <T extends TreeNode<T>> int pathStart(T node) {
        String parentPath = node.getParentPath();
        return parentPath != null ? parentPath.length() + 1 : 0;
    }

    /**
     * This is used to implement {@link #selectFrom}.
     */
    private final class SelectFromVisitor<T extends TreeNode<T>> implements TreeRoot.TreeVisitor<T> {

        private final TreeRoot<T> tree;
        private final Consumer<T> consumer;
        private final Consumer<T> intermediateConsumer;

        private SelectFromVisitor(TreeRoot<T> tree, Consumer<T> consumer, Consumer<T> intermediateConsumer) {
            this.tree = tree;
            this.consumer = consumer;
            this.intermediateConsumer = intermediateConsumer;
        }

        /**
         * depth counts levels below the prefix node starting at 1, so predicates[depth - 1]
         * belongs to this level. Returning false prunes the subtree in three cases: after a failed
         * test, after a literal jump, and at the final level, where selectMatch handles the
         * descendants itself.
         */
        @Override
        public boolean visit(T node, int depth) {
            // Test the last part of the node's path against the predicate for this depth
            AbstractTopicSelectorParserImpl.StringPredicate[] predicates = predicates();
            AbstractTopicSelectorParserImpl.StringPredicate predicate = predicates[depth - 1];
            String path = node.getPath();
            if (!predicate.test(path, pathStart(node), path.length())) {
                return false;
            }
            if (depth < predicates.length) {
                return handleLiteral(node, depth);
            }
            selectMatch(node);
            return false;
        }

        /**
         * Returns true to let the normal walk go on into the children. With four or fewer
         * children, or a non-literal next part, the walk goes on as usual.
         */
        private boolean handleLiteral(T node, int depth) {
            intermediateConsumer.accept(node);
            if (node.getNumberOfChildren() > 4) {
                String nextLiteral = literals[depth];
                if (nextLiteral != null) {
                    handleLiteral(node, depth, nextLiteral);
                    // Don't traverse to descendants now we are going to jump straight to the desired potential child
                    return false;
                }
            }
            return true;
        }

        /**
         * The child is looked up by the node's path followed by the literal. It does not go
         * through visit, so its predicate is not tested; if no such child exists, this branch
         * yields nothing. A child still short of the final level may jump again, and if it does
         * not, the walk continues from it at childDepth.
         */
        private void handleLiteral(T node, int depth, String literal) {
            T child = tree.findDescendant(node.getPath() + literal);
            if (child != null) {
                int childDepth = depth + 1;
                if (childDepth < predicates().length) {
                    if (handleLiteral(child, childDepth)) {
                        child.visitDescendants(this, childDepth);
                    }
                } else {
                    selectMatch(child);
                }
            }
        }

        /**
         * When the descendant qualifier leaves out the match itself, the matched node is still
         * reported to intermediateConsumer; selectDescendants then chooses what consumer receives.
         */
        private void selectMatch(T node) {
            if (!getDescendantQualifier().includesMatch()) {
                intermediateConsumer.accept(node);
            }
            selectDescendants(node, consumer);
        }
    }

    /**
     * This is used to implement {@link #selectFrom(ExtendedTreeRoot, TreeRange, TreeFilter, Consumer)}.
     */
    private class SelectFromRangeVisitor<T extends ExtendedTreeNode<T>> implements ExtendedTreeRoot.TreeRangeVisitor<T> {

        private final TreeRoot<T> tree;
        /**
         * Absolute depth of the prefix node; adding a level gives the depth the filter works with.
         */
        private final int prefixDepth;
        private final Consumer<T> consumer;
        private final TreeFilter<? super T> filter;
        private final DescendantSelector<T> selector;

        /**
         * The default descendant selector is selectDescendants; ReverseSelectFromRangeVisitor
         * passes reverseSelectDescendants through the protected constructor instead.
         */
        SelectFromRangeVisitor(
            TreeRoot<T> tree, int prefixDepth, Consumer<T> consumer, TreeFilter<? super T> filter) {

            this(tree, prefixDepth, consumer, filter, ServerSplitPathPatternSelector.this::selectDescendants);
        }

        protected SelectFromRangeVisitor(
            TreeRoot<T> tree,
            int prefixDepth,
            Consumer<T> consumer,
            TreeFilter<? super T> filter,
            DescendantSelector<T> selector) {

            this.tree = tree;
            this.prefixDepth = prefixDepth;
            this.consumer = consumer;
            this.filter = filter;
            this.selector = selector;
        }

        @Override
        public boolean visit(T node, int level, TreeRange range) {
            AbstractTopicSelectorParserImpl.StringPredicate[] predicates = predicates();
            AbstractTopicSelectorParserImpl.StringPredicate predicate = predicates[level - 1];
            String path = node.getPath();
            int depth = prefixDepth + level;
            // The filter's branch test runs before the predicate, so a branch the filter refuses
            // is skipped without testing its name.
            if (filter.testBranch(node, depth) && predicate.test(path, pathStart(node), path.length())) {
                if (level < predicates.length) {
                    return handleLiteral(node, level, range);

                } else {
                    select(node, depth, range);
                    return false;
                }
            }
            return false;
        }

        /**
         * Same jump rule as SelectFromVisitor, but with no intermediate consumer.
         */
        private boolean handleLiteral(T node, int level, TreeRange range) {
            if (node.getNumberOfChildren() > 4) {
                String nextLiteral = literals[level];
                if (nextLiteral != null) {
                    handleLiteral(node, level, nextLiteral, range);

                    // Don't traverse to descendants now we are going to jump straight to the desired potential child
                    return false;
                }
            }
            return true;
        }

        private void handleLiteral(T node, int level, String literal, TreeRange range) {
            T child = tree.findDescendant(node.getPath() + literal);
            // A child found by the literal lookup must also pass the filter's branch test at its
            // own absolute depth, one below node's.
            if (child != null && filter.testBranch(child, prefixDepth + level + 1)) {
                int childLevel = level + 1;
                if (childLevel < predicates().length) {
                    if (handleLiteral(child, childLevel, range)) {
                        // apply continues the range walk from the child when no further literal
                        // jump was made.
                        apply(child, childLevel, range);
                    }

                } else {
                    select(child, prefixDepth + childLevel, range);
                }
            }
        }

        private void select(T node, int depth, TreeRange range) {
            selector.select(node, depth, consumer, range, filter);
        }
    }

    private final class ReverseSelectFromRangeVisitor<T extends ExtendedTreeNode<T>>
        extends SelectFromRangeVisitor<T>
        implements ExtendedTreeRoot.ReverseTreeRangeVisitor<T> {

        ReverseSelectFromRangeVisitor(
            ExtendedTreeRoot<T> tree, int prefixDepth, Consumer<T> consumer, TreeFilter<? super T> filter) {

            super(tree, prefixDepth, consumer, filter, ServerSplitPathPatternSelector.this::reverseSelectDescendants);
        }

        /**
         * Does nothing, because all selection work happens in visit and nothing is needed after a
         * node's children.
         */
        @Override
        public void postOrder(T node, int level, TreeRange range) {

        }
    }
}
