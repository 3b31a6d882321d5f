package com.dortaria.diffusion.topics.tree;

import java.util.function.Predicate;

/**
 * Provides access to the full tree of nodes starting below this node in a tree.
 * The behaviour of the provided visitors is undefined if inappropriate methods,
 * such as modification methods, are called during visits.
 *
 * @param <T> the type of the nodes in the tree. This is typically used to
 * implement {@code self}
 */
public interface ExtendedTreeRoot<T> extends TreeRoot<T> {

    /**
     * Interface for objects provided to implementations to visit a range of
     * the tree hierarchy in pre-order. In pre-order traversal a node is
     * visited before its children.
     *
     * @param <T> the type of the nodes in the tree. This is typically used to
     * implement {@code self}
     */
    interface TreeRangeVisitor<T> extends TreeRoot.TreeVisitor<T> {

        /**
         * Visits a tree node.
         *
         * @param node the tree node
         * @param level the depth of the node in the tree. The direct children
         * of an object being visited must be supplied with a level of exactly
         * one level below that passed to this visitor.
         * @param range the range being applied to the children of this node. It
         * is the visitor's responsibility to ensure that this range is applied,
         * including by passing it to {@link #apply} when delegating the visit
         * to another visitor.
         *
         * @return {@code true} to continue applying this visitor to the
         * children of this node. Otherwise {@code false} to indicate that the
         * children of this node should not be processed.
         */
        boolean visit(T node, int level, TreeRange range);

        /**
         * Visits a tree node applying the top-level tree range.
         *
         * @param node the tree node
         * @param level the depth of the node in the tree. The direct children
         * of an object being visited must be supplied with a level of exactly
         * one level below that passed to this visitor.
         *
         * @return {@code true} to continue applying this visitor to the
         * children of this node. Otherwise {@code false} to indicate that the
         * children of this node should not be processed.
         */
        @Override
        default boolean visit(T node, int level) {
            // A range visitor handed to code that only knows TreeVisitor reaches its
            // three-argument form here with TREE. The unconstrained visiting in TreeRange is one
            // such caller. Implementations therefore need only the three-argument form, and must
            // read TREE as putting no limit on the children of the node.
            return visit(node, level, TreeRange.TREE);
        }


        /**
         * Applies this visitor to the specified tree, starting with the given
         * level and range.
         *
         * <p>Implementations may use this method to delegate to another tree
         * visitor.
         *
         * @param tree the tree to visit.
         * @param level the level to use for the children
         * @param range the range to use for the children
         */
        default void apply(ExtendedTreeRoot<T> tree, int level, TreeRange range) {
            // Delegation keeps the range because the other tree visits its descendants with this
            // same visitor and range. The level is handed through unchanged, and TreeRange gives
            // children level + 1. Calling the two-argument visitDescendants instead would lose the
            // range, since each node would then be seen with TREE.
            tree.visitDescendants(this, level, range);
        }

    }

    /**
     * Interface for objects provided to implementations to visit the full tree
     * hierarchy in post-order. In post-order traversal all children of a node
     * are visited before the node itself.
     *
     * @param <T> the type of the nodes in the tree. This is typically used to
     * implement {@code self}
     */
    interface ReverseTreeVisitor<T> extends TreeRoot.TreeVisitor<T> {

        /**
         * Visits a tree node post-order.
         *
         * @param node the tree node
         * @param level the depth of the node in the tree. The direct children
         * of an object being visited must be supplied with a level of exactly
         * one level below that passed to this visitor.
         */
        void postOrder(T node, int level);

    }

    /**
     * Interface for objects provided to implementations to visit a range of
     * the tree hierarchy in post-order. In post-order traversal all children
     * of a node are visited before the node itself.
     *
     * @param <T> the type of the nodes in the tree. This is typically used to
     * implement {@code self}
     */
    interface ReverseTreeRangeVisitor<T> extends TreeRangeVisitor<T>, ReverseTreeVisitor<T> {

        /**
         * Visits a tree node post-order.
         *
         * @param node the tree node
         * @param level the depth of the node in the tree. The direct children
         * of an object being visited must be supplied with a level of exactly
         * one level below that passed to this visitor.
         * @param range the range being applied to the children of this node. It
         * is the visitor's responsibility to ensure that this range is applied,
         * including by passing it to {@link #apply} when delegating the visit
         * to another visitor.
         */
        void postOrder(T node, int level, TreeRange range);

        /**
         * Visits a tree node post-order applying the top-level tree range.
         *
         * @param node the tree node
         * @param level the depth of the node in the tree. The direct children
         * of an object being visited must be supplied with a level of exactly
         * one level below that passed to this visitor.
         */
        @Override
        default void postOrder(T node, int level) {
            // This is the same fallback as visit. Unconstrained post-order visits in TreeRange
            // call this two-argument form, so it must reach the three-argument form with TREE. One
            // implementation then serves both constrained and unconstrained nodes.
            postOrder(node, level, TreeRange.TREE);
        }

        /**
         * Applies this visitor to the specified tree, starting with the given
         * level and range.
         *
         * <p>Implementations may use this method to delegate to another tree
         * visitor.
         *
         * @param tree the tree to visit.
         * @param level the level to use for the children
         * @param range the range to use for the children
         */
        @Override
        default void apply(ExtendedTreeRoot<T> tree, int level, TreeRange range) {
            // This override is what makes delegation post-order. Without it the inherited
            // TreeRangeVisitor.apply would run the pre-order visitDescendants on the delegated
            // tree instead. Because ReverseTreeVisitor.postOrder(T, int) is given a default above,
            // implementors need only supply visit and postOrder with a range.
            tree.reverseVisitDescendants(this, level, range);
        }

    }

    /**
     * Gets the number of immediate children of this node.
     *
     * @return the number of children
     */
    int getNumberOfChildren();

    /**
     * Searches the descendants of this node for a node matching
     * {@code match}.
     *
     * <p>The {@code limit} predicate is used to cut the search short for
     * subtrees that need not be searched.
     *
     * <p>The behavior is undefined if any of {@code match} or {@code limit}
     * performs a modification to the structure of the tree.
     *
     * @param match predicate to match tree elements
     * @param limit predicate to limit search
     * @return {@code true} if a match is found, {@code false} otherwise
     */
    boolean hasDescendant(Predicate<? super T> match, Predicate<? super T> limit);

    /**
     * Implements pre-order visiting of a range of the tree.
     *
     * <p>If applied to a root, a pre-order visit is performed to the whole
     * tree.</p>
     *
     * <p>If applied to a node, a pre-order visit is performed to the whole
     * subtree rooted on that node.</p>
     *
     * @param visitor the tree visitor
     * @param level the starting depth value for recursive visiting
     * @param range the range of the tree to visit
     */
    void visitDescendants(TreeRangeVisitor<T> visitor, int level, TreeRange range);

    /**
     * Implements post-order visiting of a range of the tree.
     *
     * <p>If applied to a root, a post-order visit is performed to the whole
     * tree.</p>
     *
     * <p>If applied to a node, a post-order visit is performed to the whole
     * subtree rooted on that node.</p>
     *
     * @param visitor the tree visitor
     * @param level the starting depth value for recursive visiting
     * @param range the range of the tree to visit
     */
    void reverseVisitDescendants(ReverseTreeRangeVisitor<T> visitor, int level, TreeRange range);

    /**
     * Implements post-order visiting of the entire tree.
     *
     * <p>If applied to a root, a post-order visit is performed to the whole
     * tree.</p>
     *
     * @param visitor the tree visitor
     * @param level the starting depth value for recursive visiting
     */
    void reverseVisitDescendants(ReverseTreeVisitor<T> visitor, int level);

}
