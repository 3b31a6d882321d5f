package com.dortaria.diffusion.topics.tree;

/**
 * Provides access to the full tree of nodes starting below this node in a tree.
 * The behaviour of the provided visitors is undefined if inappropriate methods,
 * such as modification methods, are called during visits.
 *
 * @param <T> the type of the nodes in the tree. This is typically used to
 * implement {@code self}
 */
public interface TreeRoot<T> {

    /**
     * Interface for objects provided to implementations to visit the full tree
     * hierarchy in pre-order. In pre-order traversal a node is visited before
     * its children.
     *
     * @param <T> the type of the nodes in the tree. This is typically used to
     * implement {@code self}
     */
    interface TreeVisitor<T> {

        /**
         * Visits a tree node.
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
        boolean visit(T node, int level);

    }

    /**
     * Given a {@link String} {@code path} relative to this node, find the
     * corresponding tree node if it exists.
     *
     * @param path relative path from this node
     *
     * @return the node at the given path
     */
    T findDescendant(String path);

    /**
     * Implements pre-order visiting of the entire tree.
     *
     * <p>If applied to a root, a pre-order visit is performed to the whole
     * tree.</p>
     *
     * @param visitor the tree visitor
     */
    default void visitDescendants(
            TreeVisitor<T> visitor) {
        // The depth count starts at 0 for a visit begun here.
        visitDescendants(visitor, 0);
    }

    /**
     * Implements pre-order visiting of all nodes of the entire tree below
     * this node that are instances of the given class. Nodes of other types
     * are passed over, but their descendants are still visited.
     *
     * @param clazz the class of nodes to visit
     * @param visitor the tree visitor
     */
    default <R> void visitDescendants(
            Class<? extends R> clazz,
            TreeVisitor<R> visitor) {
        // Nodes of another class answer true, so the walk passes through them to their
        // descendants. A false from the visitor prunes only the subtree of a matching node. cast
        // follows a passing isInstance test. Levels are passed through unchanged, so they still
        // count the nodes that were passed over.
        visitDescendants(
            (T t, int l) -> !clazz.isInstance(t) || visitor.visit(clazz.cast(t), l));
    }

    /**
     * Implements pre-order visiting of the entire tree.
     *
     * <p>If applied to a root, a pre-order visit is performed to the whole
     * tree.</p>
     *
     * @param visitor the tree visitor
     * @param level the starting depth value for recursive visiting
     */
    void visitDescendants(
            TreeVisitor<T> visitor,
            int level);

}
