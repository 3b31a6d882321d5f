package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.PathBinding;

import java.util.Collection;

import java8.util.function.Function;

/**
 * A {@link TopicSelector} that allows the Diffusion internals to
 * avoid certain potentially-expensive operations that might otherwise
 * be necessary.
 */
public interface InternalTopicSelector extends TopicSelector {

    /**
     * Provides a means of visiting actual nodes that match this
     * topic selector with the opportunity to add selected elements
     * into the provided set, applying the provide mapping function
     * if necessary.
     */
    <T extends TreeNode<T>, R> void selectFrom(
        TreeRoot<T> root, Function<T, R> mapper, Collection<? super R> result);

    /**
     * Determines whether the provided selector matches a proper superset
     * of the topics that this selector matches.
     *
     * <p>Specifically, this method should return
     * {@code true} if and only if:
     * <ul>
     * <li>{@code S.selects(p)}, where this is the current selector {@code S}; and</li>
     * <li>{@code other.selects(p)} for a given path {@code p}</li>
     * </ul>
     * for all paths {@code p} and these conditions only hold for
     * selectors {@code S} where {@code S != other}.
     *
     * @return  true if {@code this} topic selector includes actual topics that the
     *          {@code other} selector does not
     */
    boolean isSuperSelector(InternalTopicSelector other);

    /**
     * An indication of whether or not this selector selects a given
     * path, or an attempt to get a result quickly.
     */
    enum SelectionResult {

        /**
         * The selector definitely selects the given path.
         */
        SELECTS,

        /**
         * The selector definitely does not select the given path.
         */
        DOES_NOT_SELECT,

        /**
         * There was insufficient information held with this selector
         * to quickly determine if it selects the given path.  The
         * {@link InternalTopicSelector#confirmSelects(String)} method can be
         * used to examine its model of the (possibly large) set of selected
         * topics to determine if the given path is included.
         */
        UNKNOWN
    }

    /**
     * Quickly determines whether this selector selects the topic with the
     * given path. A result of {@link SelectionResult#UNKNOWN} implies that
     * further examination of the selector is important (using
     * {@link InternalTopicSelector#confirmSelects(String)}) to determine if the given
     * path is actually selected.
     * <p>
     * This use of this method is to provide a rapid means of excluding paths (which
     * may be frequent) from more expensive delegation to
     * {@link InternalTopicSelector#confirmSelects(String)}.
     *
     * @param path  The absolute topic path, represented as a string
     * @return whether the given path is selected, not selected, or cannot
     *         be quickly determined
     * @throws NullPointerException if {@code null} is given for {@code path}
     */
    SelectionResult cheapSelects(String path);

    /**
     * Confirm more comprehensively if this selector <i>may</i> select the topic with
     * the given path.  This should only be called if a cheaper call on
     * {@link InternalTopicSelector#cheapSelects(String)} returns
     * {@link SelectionResult#UNKNOWN}.
     *
     * @param path  The absolute topic path, represented as a string
     * @return  {@code true} if and only if the given path is definitely
     * selected by this object, or {@code false} otherwise
     */
    boolean confirmSelects(String path);

    /**
     * Represents a node in a tree which topics that match the selector expression
     * will be found, by string-based lookups into the tree, or  by visiting the
     * tree nodes.
     * <p>
     * Diffusion uses this interface internally.
     *
     * @param <T> the tree node type.
     */
    interface TreeNode<T extends TreeNode<T>> extends TreeRoot<T>, PathBinding {

    }

    /**
     * A root of a tree which topics that match the selector expression will
     * be found, by string-based lookups into the tree, or  by visiting the
     * tree nodes.
     * <p>
     * Diffusion uses this interface internally.
     *
     * @param <T> the tree node type.
     */
    interface TreeRoot<T extends TreeNode<T>> {

        /**
         * Find the node in the tree with the given path.
         *
         * @param path of interest.
         *
         * @return the node (or {@code null} if no node exists for the given path.
         */
        T findByPath(String path);

        /**
         * Visits descendant elements of this tree node; no guarantee is made as to the
         * order in which nodes will be visited.
         * @param visitor  A visitor with the opportunity to terminate early and to pass in
         *                  generic exceptions that propagate to the caller
         *
         * @throws E A generic opportunity to propagate exceptions to this method's caller
         */
        < E extends Exception > void visitDescendants(
            ExceptionTreeVisitor<T, E> visitor) throws E;

        /**
         * Add descendants of this node as results, passed through the given mapping
         * function, to a given set.  Instances of {@code T} that are found to
         * <i>not</i> be mapped to a return value (because the mapping function returns
         * {@code null} for them) are not added to the result set.
         * @param mapper A function that can optionally map instances of {@code T} to
         *                  another result that is added to the {@code result}
         *                  collection
         * @param result    The collection to which the mapped values are added
         */
        < R > void addMappedDescendants(Function<T, R> mapper, Collection<? super R> result);
    }

    /**
     * The ability to visit elements of a tree with the ability to terminate
     * early and to propagate exceptions through the {@code visit(T)} call.
     *
     * <p>
     * Diffusion uses this interface internally.
     *
     * @param <T> the tree node type.
     */
    interface ExceptionTreeVisitor<T extends TreeNode<T>, E extends Exception> {

        /**
         * @param   node    The immediate tree node to visit
         * @return  {@code true} if and only if the visiting should stop after
         *          this element
         * @param   depth   The depth to which this node is found in the tree, starting
         *                  from the initial node specified in the
         *                  {@link  TreeRoot#visitDescendants(
         *                          ExceptionTreeVisitor)} call and with the immediate
         *                  descendants at a depth of one
         */
        boolean visit(T node, int depth) throws E;
    }

    /**
     * The ability to visit elements of a tree and to terminate early.
     *
     * <p>
     * Diffusion uses this interface internally.
     *
     * @param <T> the tree node type.
     */
    interface TreeVisitor<T extends TreeNode<T>> extends ExceptionTreeVisitor<T, RuntimeException> {
    }
}
