package com.dortaria.diffusion.topics.selections;

import static com.dortaria.diffusion.topics.selections.SelectionCache.NO_CACHE;
import static com.dortaria.diffusion.topics.selections.TopicSelections.EMPTY;
import static com.dortaria.diffusion.topics.selections.TopicSelections.empty;

import com.carrotsearch.hppc.ObjectObjectMap;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.carrotsearch.hppc.predicates.ObjectObjectPredicate;
import com.carrotsearch.hppc.procedures.ObjectObjectProcedure;
import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.collections.HPPCFactory;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.topics.PathBinding;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TreeNode;
import com.dortaria.diffusion.topics.tree.TreeRoot;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.jcip.annotations.NotThreadSafe;

/**
 * A collection of {@link TopicSelections}s scoped (i.e. associated with)
 * strings.
 *
 */
@NotThreadSafe
public final class ScopedTopicSelections {
    /**
     * Keyed by scope. put and remove drop a scope whose selections become empty.
     */
    private final ObjectObjectMap<String, TopicSelections> selections =
        HPPCFactory.createObjectObjectHashMap();

    public ScopedTopicSelections() {

    }

    /**
     * Inserts a selector for a particular scope into this instance.
     *
     * @param scope
     * @param selector
     * @param type
     */
    public void put(
        final String scope,
        final InternalTopicSelector selector,
        final TopicSelection.Type type) {

        // Find existing entry for this scope (if any)
        final int i = selections.indexOf(scope);
        // HPPC indexOf returns a non-negative slot for a present key and a negative value for an
        // absent one. indexInsert takes that negative value as the insertion slot.
        if (i >= 0) {
            // If there is an existing entry then get the entry value
            final TopicSelections scopeSelections = selections.indexGet(i);

            // Insert selection ordered by hierarchical set specificity
            final TopicSelections newSelections =
                scopeSelections.with(
                    selector,
                    type);

            // If the new selections are different to the existing selections
            // then either insert or remove the selections
            if (newSelections != scopeSelections) {
                if (EMPTY.equals(newSelections)) {
                    // Remove empty selections
                    selections.indexRemove(i);
                } else {
                    // Insert new selections
                    selections.indexReplace(
                        i,
                        newSelections);
                }
            }
        } else {
            // An absent scope is added only when the selection changes the empty set, so a lone
            // deselect leaves no entry.
            final TopicSelections newSelections =
                EMPTY.with(
                    selector,
                    type);

            if (EMPTY != newSelections) {
                selections.indexInsert(
                    i,
                    scope,
                    newSelections);
            }
        }
    }

    /**
     * Inserts a collection of pre-computed selections for a scope. This is
     * used during deserialisation and recovery.
     *
     * @param scope
     * @param scopeSelections
     *
     */
    /* package */ void put(
        final String scope,
        final TopicSelections scopeSelections) {

        // Stores the given instance as is and replaces any existing entry. Unlike the other put,
        // it does no interning and no empty check.
        selections.put(scope, scopeSelections);
    }

    /**
     * Inserts a new event for a particular scope into this instance and
     * calls back the given {@link Consumer} when the fast path selection
     * index needs updating (for the layer above this one).
     *
     * @param scope the scope to add the selector to.
     * @param selector the selector to add.
     * @param removeFromSelectionIndex if there are no remaining selections with
     * the path prefix, this will remove the path prefix.
     * @param addToSelectionIndex add the selector path prefix to the index.
     * @param interned the interning cache for generated {@link TopicSelections}s.
     * @return {@code true} if the {@link ScopedTopicSelections}
     * was modified
     */
    public boolean add(
        final String scope,
        final InternalTopicSelector selector,
        final Consumer<String> removeFromSelectionIndex,
        final Consumer<String> addToSelectionIndex,
        final InternSet<TopicSelections> interned) {

        // When the scope is absent, i is negative, so filterOtherSelections below excludes no
        // existing scope.
        final int i = selections.indexOf(scope);

        if (i >= 0) {
            // If there is an existing entry then get the entry value
            final TopicSelections scopeSelections = selections.indexGet(i);

            // Since the new selections is built from the existing selections
            // and interned, set the memoized flag to avoid interning expensive
            // diffs
            scopeSelections.setMemoized();

            final TopicSelections newSelections =
                scopeSelections.add(
                    selector,
                    filterOtherSelections(i, removeFromSelectionIndex),
                    addToSelectionIndex);

            // If the new selections are different to the existing selections
            // then replace the selections
            if (newSelections != scopeSelections) {
                // Insert new selections
                selections.indexReplace(
                    i,
                    interned.intern(newSelections));
                // True only when the scope's selections were replaced by a different instance.
                return true;
            }
        } else {
            final TopicSelections newSelections =
                empty().add(
                    selector,
                    filterOtherSelections(i, removeFromSelectionIndex),
                    addToSelectionIndex);

            // A new scope is always inserted and reported as a modification.
            selections.indexInsert(
                i,
                scope,
                interned.intern(newSelections));
            return true;
        }

        return false;
    }

    /**
     * remove returns this when nothing changed, so the caller is given no topics.
     */
    private static void selectNothing(
        TreeRoot< ? > tree,
        Class< ? > clazz,
        Consumer< ? > consumer) {
    }

    /**
     * Removes a selector scope from this instance.
     *
     * @param scope the scope to remove the selector from.
     * @param selector the selector to remove.
     * @param removeFromSelectionIndex if there are no remaining selections with
     * the path prefix, this will remove the path prefix.
     * @param interned the interning cache for generated {@link TopicSelections}s.
     */
    public SelectFromTree remove(
        final String scope,
        final InternalTopicSelector selector,
        final Consumer<String> removeFromSelectionIndex,
        final InternSet<TopicSelections> interned) {

        // The returned SelectFromTree reports the topics selected by the removed selector that no
        // other scope still selects.
        final int i = selections.indexOf(scope);

        if (i >= 0) {
            // If there is an existing entry then get the entry value
            final TopicSelections scopeSelections = selections.indexGet(i);

            // Since the new selections is built from the existing selections
            // and interned, set the memoized flag to avoid interning expensive
            // diffs
            scopeSelections.setMemoized();

            final TopicSelections newSelections =
                scopeSelections.remove(
                    selector,
                    filterOtherSelections(i, removeFromSelectionIndex));

            // If the new selections are different to the existing selections
            // then either insert or remove the selections
            if (newSelections != scopeSelections) {
                if (EMPTY.equals(newSelections)) {
                    // Remove empty selections
                    selections.indexRemove(i);
                    if (numberOfScopes() != 0) {
                        // The scope's entry is already gone, so a null scope makes the filter
                        // check every remaining scope.
                        return new SelectedPathFilter(null, selector);
                    }
                } else {
                    // Insert new selections
                    selections.indexReplace(
                        i,
                        interned.intern(newSelections));
                    if (numberOfScopes() != 1) {
                        // Other scopes remain. This scope is skipped by the filter and the others
                        // are checked.
                        return new SelectedPathFilter(scope, selector);
                    }
                }

                // No other scopes remain, so the selected topics
                // do not need filtering
                return selector::selectFromUnordered;
            }
        }

        return ScopedTopicSelections::selectNothing;
    }


    /**
     * Removes a selector from every scope in this instance and
     * calls back the given {@link Consumer} when the fast path selection
     * index needs updating (for the layer above this one).
     *
     * @param selector the selector to remove.
     * @param removeFromSelectionIndex if there are no remaining selections with
     * the path prefix, this will remove the path prefix.
     * @param interned the interning cache for generated {@link TopicSelections}s.
     * @return {@code true} if an event was removed
     */
    public boolean removeFromAllScopes(
        final InternalTopicSelector selector,
        final Consumer<String> removeFromSelectionIndex,
        final InternSet<TopicSelections> interned) {

        boolean modified = false;

        // Entries are not removed while the cursor iterates. Emptied scopes are marked with the
        // EMPTY instance and removed after the loop.
        for (ObjectObjectCursor<String, TopicSelections> c : selections) {
            final TopicSelections scopeSelections = c.value;
            final int index = c.index;

            // Since the new selections is built from the existing selections
            // and interned, set the memoized flag to avoid interning expensive
            // diffs
            scopeSelections.setMemoized();

            final TopicSelections newSelections =
                scopeSelections.remove(
                    selector,
                    filterOtherSelections(index, removeFromSelectionIndex));

            // If the new selections are different to the existing selections
            // then either insert or remove the selections
            if (newSelections != scopeSelections) {
                if (EMPTY.equals(newSelections)) {
                    // Mark empty selections, which are removed after
                    // the iteration
                    selections.indexReplace(
                        index,
                        EMPTY);
                } else {
                    // Insert new selections
                    selections.indexReplace(
                        index,
                        interned.intern(newSelections));
                }
                modified = true;
            }
        }

        if (modified) {
            // The predicate compares by identity, so only the EMPTY marker itself is removed, not
            // values that are merely equal to it.
            selections.removeAll((x, y) -> EMPTY == y);
        }

        return modified;
    }

    public boolean removeFromAllScopes(final InternalTopicSelector selector) {
        // No index callbacks and identity interning, for callers that keep no selection index.
        return removeFromAllScopes(selector, s -> { }, x -> x);
    }

    private Consumer<String> filterOtherSelections(
        final int excludedIndex,
        final Consumer<String> removeFromSelectionIndex) {
        // excludedIndex is the scope being changed, so only other scopes can keep a path prefix in
        // the index. A negative index excludes none.
        return path -> {
            // Only remove the path if it is not selected by another selection
            if (!selectionHasEqualPathPrefix(path, excludedIndex)) {
                removeFromSelectionIndex.accept(path);
            }
        };
    }

    private boolean selectionHasEqualPathPrefix(
        final String path,
        final int excludedIndex) {
        for (ObjectObjectCursor<String, TopicSelections> c : selections) {
            if (c.index != excludedIndex
                && c.value.selectionHasEqualPathPrefix(path)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Performs the given {@link ObjectObjectProcedure} for each scope and
     * event in the collection.
     *
     * @param action the action to run for each event.
     */
    public void forEach(final ObjectObjectProcedure<String, TopicSelections> action) {
        selections.forEach(action);
    }

    /* package */ int numberOfScopes() {
        return selections.size();
    }

    /**
     * Determines whether the selections in this instance select the
     * given topic {@code path}.
     *
     * @param path the topic path to check
     * @return {@code true} if the {@code path} is selected.
     */
    public boolean selects(
        final String path,
        final SelectionCache cache) {
        // Stops at the first scope that selects the path. With no scopes, nothing is selected.
        for (ObjectObjectCursor<String, TopicSelections> cursor : selections) {
            if (cursor.value.selects(
                path,
                cache)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the union of all the subsets of the given {@link TreeRoot}
     * identified by this collection of selections.
     * <P>
     * If this collection of selections does not select any elements of the
     * given topic tree, the set will be empty.
     *
     * @param tree the tree to search
     * @param resultClass the base class of elements to find
     *
     * @return the set of matching topics for all scope selections
     */
    public <
        T extends TreeNode<T>,
        R extends T> Set<R> selectFrom(
            final TreeRoot<T> tree,
            final Class<? extends R> resultClass) {

        // A HashSet, so topics selected by several scopes appear once and no order is kept.
        final Set<R> result = new HashSet<>();
        forEach((scope, selections) -> {
            result.addAll(
                selections.selectFrom(
                    tree,
                    resultClass));
        });
        return result;
    }

    /**
     * Internal interface used to select the topics affected by a removal
     * from a topic tree.
     */
    public interface SelectFromTree {
        <T extends TreeNode<T>,
         R extends PathBinding> void selectFrom(
            final TreeRoot<T> tree,
            final Class<? extends R> resultClass,
            final Consumer<R> topicFilter);
    }

    @NotThreadSafe
    private final class SelectedPathFilter implements SelectFromTree {
        private final String scope;
        private final InternalTopicSelector selector;

        SelectedPathFilter(
            final String scope,
            final InternalTopicSelector selector) {
            this.scope = scope;
            this.selector = selector;
        }

        @Override
        public <
                T extends TreeNode<T>,
                R extends PathBinding> void selectFrom(
                    final TreeRoot<T> tree,
                    final Class<? extends R> resultClass,
                    final Consumer<R> topicFilter) {

            // One filter is reused for every topic. reset loads the path, and apply sets it to
            // null at the first other scope that selects it.
            final class OtherScopeFilter implements ObjectObjectPredicate<String, TopicSelections> {
                private String path;

                void reset(String p) {
                    path = p;
                }

                boolean isSelected() {
                    return path == null;
                }

                @Override
                public boolean apply(
                    final String key,
                    final TopicSelections value) {
                    // Returning false stops the HPPC forEach, which then returns this predicate.
                    if (!key.equals(scope)
                        && value.selects(
                            path,
                            NO_CACHE)) {
                        path = null;
                        return false;
                    }
                    return true;
                }
            }
            OtherScopeFilter filter = new OtherScopeFilter();


            selector.selectFromUnordered(
                tree,
                resultClass,
                x -> {
                    filter.reset(x.getPath());
                    // The topic reaches topicFilter only when no other scope selects it.
                    if (!selections
                        .forEach(filter)
                        .isSelected()) {
                        topicFilter.accept(x);
                    }
                });
        }
    }

    /**
     * Generates a simple (and inconsistent) string representation.
     *
     * @return The String
     */
    public String diagnosticReport() {
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        forEach((scope, event) -> {
            // Anything beyond the opening brace means an earlier entry needs a separator.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(scope);
            sb.append(':');
            // Identity hash codes show which scopes share the same interned instance.
            sb.append(System.identityHashCode(event));
        });
        sb.append('}');
        return sb.toString();
    }

    public void recoverSelections(
            final ScopedTopicSelections recoveredSelections,
            final InternSet<TopicSelections> interned,
            final Consumer<String> addToSelectionIndex) {
        // Recovery must start from an empty instance, because put would otherwise overwrite
        // existing scopes.
        assert selections.isEmpty() : selections;
        recoveredSelections.forEach((scope, scopeSelections) -> {
            // As for add... since scopeSelections will be used in selections
            // which must be immutable. Set the memoized flag to avoid
            // interning deltas
            scopeSelections.setMemoized();
            // The interned instance is stored, but the index is registered from the recovered one.
            put(scope, interned.intern(scopeSelections));

            // Register all the selections with fast selection index
            scopeSelections.forEach(selectAddSelectors(s -> s.forEachPathPrefix(addToSelectionIndex)));
        });
    }

    private static BiConsumer<InternalTopicSelector, Boolean> selectAddSelectors(
            final Consumer<InternalTopicSelector> action) {
        // Only selectors flagged true are passed on; the others are ignored.
        return (selector, add) -> {
            if (add) {
                action.accept(selector);
            }
        };
    }
    
    /**
     * @return a map of the selections for each scope
     */
    public Map<String, TopicSelections> getTopicSelections() {
        // Builds a new map from the current entries; the TopicSelections values are the same
        // instances held here. Keys are unique, so toMap never meets a duplicate key.
        return StreamSupport.stream(selections.spliterator(), false)
            .collect(Collectors.toMap(c -> c.key, c -> c.value));
    }

    @Override
    public int hashCode() {
        // Both hashCode and equals delegate to the HPPC map, so equality is by scope and by the
        // equality of each TopicSelections.
        return selections.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ScopedTopicSelections)) {
            return false;
        }
        final ScopedTopicSelections other = (ScopedTopicSelections)o;
        return selections.equals(other.selections);
    }

    @Override
    public String toString() {
        return selections.toString();
    }
}
