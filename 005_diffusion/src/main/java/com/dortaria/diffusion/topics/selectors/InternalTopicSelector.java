package com.dortaria.diffusion.topics.selectors;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.topics.tree.ExtendedTreeNode;
import com.dortaria.diffusion.topics.tree.ExtendedTreeRoot;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRange;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A topic selector class containing internal methods and interfaces not visible to a public client.
 *
 */
public interface InternalTopicSelector extends TopicSelector {

    /**
     * An enum used by {@link #selectFrom} to indicate whether potential index results are acceptable.
     */
    enum SelectionMode {
        /** Potential index results are not allowed. */
        NORMAL,
        /** Result set may contain some results that do not match the selector. */
        WITH_POTENTIAL_INDEX_RESULTS
    }

    /**
     * Apply the selector to a topic tree and pass the selected nodes to the supplied consumer.
     * @param tree a topic tree
     * @param consumer a consumer for topic tree nodes
     * @param selectionMode a mode indicating whether potential index results are acceptable
     * @param <T> type of node in the topic tree
     */
    <T extends TreeNode<T>> void selectFrom(TreeRoot<T> tree, Consumer<T> consumer, SelectionMode selectionMode);

    /**
     * Apply the selector to a topic tree and pass the selected nodes to the supplied consumer.
     * @param tree a topic tree
     * @param consumer a consumer for topic tree nodes
     * @param <T> type of node in the topic tree
     */
    default <T extends TreeNode<T>> void selectFrom(TreeRoot<T> tree, Consumer<T> consumer) {
        // The two-argument form always uses NORMAL, so a caller that can tolerate extra,
        // non-matching results must pass WITH_POTENTIAL_INDEX_RESULTS explicitly.
        selectFrom(tree, consumer, SelectionMode.NORMAL);
    }

    /**
     * Apply the selector to a topic tree and accept only nodes that are instances of the class argument.
     * @param tree a topic tree
     * @param consumer a consumer for topic tree nodes
     * @param clazz a specific class that should be accepted
     * @param <T> type of node in the topic tree
     * @param <R> type to which the accepted nodes are cast
     */
    default <T extends TreeNode<T>, R> void selectFrom(TreeRoot<T> tree,
                                                       Class<? extends R> clazz,
                                                       Consumer<R> consumer) {
        // Delegates to the two-argument overload, so the selection mode is always NORMAL here.
        selectFrom(tree, n -> {
            // Nodes that are not instances of clazz are skipped without error rather than failing
            // the cast.
            if (clazz.isInstance(n)) {
                // After the isInstance check this checked cast cannot throw, and it converts to R
                // without an unchecked warning.
                consumer.accept(clazz.cast(n));
            }
        });
    }

    /**
     * Apply the selector to an extended topic tree and pass the selected nodes to the supplied consumer.
     * @param tree a topic tree
     * @param range the range of nodes on which to operate (may be a subset of all topic nodes)
     * @param filter a filter used to determine whether a node should be selected
     * @param consumer a consumer for topic tree nodes
     * @param <T> type of node in the topic tree
     */
    <T extends ExtendedTreeNode<T>> void selectFrom(ExtendedTreeRoot<T> tree,
                                                    TreeRange range,
                                                    TreeFilter<? super T> filter,
                                                    Consumer<T> consumer);

    /**
     * Apply the selector to an extended topic tree and pass the selected nodes in reverse order to the given consumer.
     * @param tree a topic tree
     * @param range the range of nodes on which to operate (may be a subset of all topic nodes)
     * @param filter a filter used to determine whether a node should be selected
     * @param consumer a consumer for topic tree nodes
     * @param <T> type of node in the topic tree
     */
    <T extends ExtendedTreeNode<T>> void reverseSelectFrom(ExtendedTreeRoot<T> tree,
                                                           TreeRange range,
                                                           TreeFilter<? super T> filter,
                                                           Consumer<T> consumer);

    /**
     * Apply the selector to a topic tree and pass the selected nodes to the supplied consumer. In some
     * implementations the selected nodes are not guaranteed to be traversed in hierarchical order.
     * @param tree a topic tree
     * @param clazz a specific class that should be accepted
     * @param consumer a consumer for topic tree nodes
     * @param <T> type of node in the topic tree
     * @param <R> type to which the accepted nodes are cast
     */
    default <T extends TreeNode<T>, R> void selectFromUnordered(TreeRoot<T> tree,
                                                                Class<? extends R> clazz,
                                                                Consumer<R> consumer) {
        // This default gives the same hierarchical order as selectFrom. Overriding implementations
        // may drop that order, so callers of this method must not rely on it.
        selectFrom(tree, clazz, consumer);
    }

    /**
     * Determine whether this selector selects all topics that are selected by {@code otherSelector}.
     * @param otherSelector another selector
     * @return {@code true} iff this selector is a super-selector of the other
     */
    boolean isSuperSelector(InternalTopicSelector otherSelector);

    /**
     * An enum used by {@link #cheapSelects} to indicate whether a full validation is required.
     */
    enum SelectionResult {
        /** The selector definitely selects that path. */
        SELECTS,
        /** The selector definitely does not select that path. */
        DOES_NOT_SELECT,
        /** The result is not certain due to validation cost. */
        UNKNOWN
    }

    /**
     * Determine whether this selector is "cheaply" selects the given topic path (i.e. without full validation).
     * @param topicPath a topic path to check
     * @return a definite result, if possible, or {@code UNKNOWN}
     */
    SelectionResult cheapSelects(String topicPath);

    /**
     * Determine whether this selector fully validation given topic path (as opposed to {@link #cheapSelects}.
     * @param topicPath an absolute topic path
     * @return {@code true} iff the topic path is selected by this selector
     */
    boolean confirmSelects(String topicPath);

    /**
     * Implement a consumer for the path prefix(es) of this topic selector.
     * @param action a {@code String} consumer
     */
    default void forEachPathPrefix(Consumer<String> action) {
        // This default passes exactly one prefix. An implementation with several prefixes must
        // override this and hasPathPrefix together so the two agree.
        action.accept(getPathPrefix());
    }

    /**
     * Apply a predicate to the path prefix(es) of this topic selector.
     * @param predicate a predicate to apply
     * @return {@code true} if the predicate returns true for one of the path prefix strings
     */
    default boolean hasPathPrefix(Predicate<String> predicate) {
        // Single-prefix default: the result is the predicate's answer for getPathPrefix alone.
        return predicate.test(getPathPrefix());
    }

    /**
     * Return whether this selector is "related" to the given selector, in the sense that for some
     * set of topic names, both selectors select at least one name that matches the other. In other
     * words both selectors are super-selectors of the "related" selector.
     * <pre>
     * selector1              selector2
     * ----------------------------------------
     * foo//                  bar//                unrelated
     * foo//                  foobar//             related
     * foo//x/y               foo//y               unrelated
     * foo//x/y               foo/.*\/y             related
     * foo//                  foo/a                related
     * foo/a                  foo//                related
     * foo//                  foo/a/b              related
     * foo/a/b                foo//                related
     * foo//                  foo                  related
     * foo//                  foo/                 related
     * foo/                   foo                  related
     * </pre>
     * @param otherSelector another selector
     * @return {@code true} iff both selectors are super-selectors of a "related" selector
     */
    boolean isRelated(InternalTopicSelector otherSelector);

    /**
     * A version of {@link #isRelated} using the more specific type of a {@link NonSetServerTopicSelector}. This
     * may be able to calculate the related relationship faster.
     * @param otherSelector another selector
     * @return {@code true} iff both selectors are super-selectors of a "related" selector
     */
    boolean isRelated(NonSetServerTopicSelector otherSelector);

    /**
     * Apply a predicate to the sub-selectors of this selector if it is a set selector, or to itself
     * if not a set selector. The predicate returns {@code true} iff <b>all</b> of the component
     * selectors satisfy the predicate.
     * @param predicate the predicate
     * @return {@code true} if <b>all</b> sub-selectors satisfy the predicate
     */
    default boolean allComponentSelectorsMatch(Predicate<InternalTopicSelector> predicate) {
        // This default treats the selector as its only component. someComponentSelectorMatches is
        // derived from this method, so an override here changes both.
        return predicate.test(this);
    }

    /**
     * Apply a predicate to the sub-selectors of this selector if it is a set selector, or to itself
     * if not a set selector. The predicate returns {@code true} iff <b>any</b> of the component
     * selectors satisfy the predicate.
     * @param predicate the predicate
     * @return {@code true} if <b>any</b> sub-selectors satisfy the predicate
     */
    default boolean someComponentSelectorMatches(Predicate<InternalTopicSelector> predicate) {
        // "Some component matches" is computed as "not all components fail". If an override
        // reports true for an empty component set, this therefore returns false, as expected for
        // "any".
        return !allComponentSelectorsMatch(predicate.negate());
    }

    /**
     * Determine whether all explicit sub-selectors of this selector are sub-selectors of a other selector.
     * In other words, determine whether every component of this selector that is declared as a set element
     * is a sub-selector of that other selector. Note that there may also be implicit sub-selectors of this
     * selector that are not part of that determination.
     * @param otherSelector the other selector to compare
     * @return iff every explicit subselector of this selector is a sub-selector of that other selector
     */
    boolean allComponentsAreSubSelectorsOf(InternalTopicSelector otherSelector);
}
