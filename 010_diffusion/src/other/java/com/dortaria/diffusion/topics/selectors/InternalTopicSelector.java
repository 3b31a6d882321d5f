package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.PathBinding;

import java.util.Collection;
import java.util.function.Function;

/**
 * Internal {@link TopicSelector}. Enables working with {@link TopicSelector}s in a more
 * general/generic way.
 */
public interface InternalTopicSelector extends TopicSelector {

    /**
     * A tree visitor that does not throw checked exceptions.
     *
     * @param <T> the type of node in the tree
     */
    interface TreeVisitor<T extends TreeNode<T>> extends ExceptionTreeVisitor<T, RuntimeException> {
        // intentional empty declaration
    }

    /**
     * A node of a tree that is bound to a path.
     *
     * @param <T> the type of tree node
     */
    interface TreeNode<T extends TreeNode<T>> extends TreeRoot<T>, PathBinding {
        // no extras
    }

    /**
     * Generic interface for a tree root that can be used for searching for nodes and
     * iterating over its descendants.
     *
     * @param <T> the type of tree node
     */
    interface TreeRoot<T extends TreeNode<T>> {
        /**
         * Find a descendant of the root, given a relative path (i.e. one which is relative to the root),
         * or get the root itself.
         * <P>
         * Returns {@code this} if the root itself corresponds to the path, or {@code null}
         * if not found.
         *
         * @param relativePath  a path which is relative to the root.
         * @return              the matching node, or {@code null} if not found.
         */
        T findByPath(String relativePath);

        /**
         * Visit the descendants of this tree root.
         *
         * @param <E> the type of exception that can be thrown by the {@code visitor}
         * @param visitor the visitor
         * @throws E if the visitor throws an exception
         */
        <E extends Exception> void visitDescendants(ExceptionTreeVisitor<T, E> visitor) throws E;

        /**
         * Apply the given mapping function to the descendants of this tree root and add the results to the given collection.
         *
         * @param <R> the type of result
         * @param mapper the mapping function
         * @param accumulator the result collection
         */
        <R> void addMappedDescendants(Function<T, R> mapper, Collection<? super R> accumulator);
    }

    /**
     * A tree visitor that takes a node and an integer representing the node's depth.
     *
     * @param <T> the type of node in the tree
     * @param <E> the type of exception that this visitor may throw
     */
    interface ExceptionTreeVisitor<T extends TreeNode<T>, E extends Exception> {

        /**
         * Visit the given tree node.
         *
         * @param tree the tree node
         * @param depth the depth of the tree node
         * @return the result of the visit
         * @throws E if the visitor throws an exception
         */
        boolean visit(T tree, int depth) throws E;
    }

    /**
     * The outcome of a best-effort selection test, which may be unknown.
     */
    enum SelectionResult {
        /**
         * Results of cheapSelects. SELECTS and DOES_NOT_SELECT are answers the cheap test could
         * settle. UNKNOWN means it could not decide, not that the selector fails to match. A
         * caller that needs a definite answer should then call confirmSelects, which always
         * returns a plain boolean.
         */
        SELECTS, DOES_NOT_SELECT, UNKNOWN
    }

    /**
     * Select nodes from the given tree, mapping each selected node and adding the result to the given collection.
     *
     * @param tree tree root
     * @param treeNodeMappingFunc maps a selected node to the result to contribute
     * @param list the collection the results are added to
     * @param <R> the result type
     * @param <T> the type of tree node
     */
    <T extends TreeNode<T>, R> void selectFrom(TreeRoot<T> tree, Function<T, R> treeNodeMappingFunc, Collection<? super R> list);

    /**
     * provides a best-effort type of answer
     *
     * @param other the selector compared against
     * @return TRUE if the operand selector is known to be a superset of the other.
     */
    boolean isSuperSelector(InternalTopicSelector other);

    /**
     * provides a best-effort type of answer
     *
     * @param specification specification
     * @return whether the selector selects the specification, or {@link SelectionResult#UNKNOWN} if not known
     */
    SelectionResult cheapSelects(String specification);

    /**
     * Definite answer for matching
     *
     * @param specification specification
     * @return TRUE if selector selects specification, otherwise FALSE
     */
    boolean confirmSelects(String specification);
}
