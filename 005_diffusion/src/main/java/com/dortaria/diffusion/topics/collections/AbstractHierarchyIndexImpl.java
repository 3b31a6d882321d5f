/*
 * Gives hierarchy indexes a shared front end for their mutating operations. Each operation
 * canonicalises the path, sends an empty canonical path to updateDefault with lambdas that
 * describe the operation, and rejects other invalid paths. Otherwise it hands the canonical path
 * and the operation's argument to pathTransform with a matching transformation. Subclasses supply
 * the three abstract hooks. A root node is also provided that answers path lookups from a
 * HashIndex instead of walking its children.
 */
package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.tree.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.jcip.annotations.NotThreadSafe;

/**
 * Internal implementation supplier of common behaviour for {@link HierarchyIndex}.
 * <p> Implementation should provide methods for navigating the underlying hierarchy structure.
 *
 * @param <T> value type
 */
abstract class AbstractHierarchyIndexImpl<T> extends AbstractHierarchyViewImpl<T> implements HierarchyIndex<T> {

    /**
     * Applies a transformation to the whole tree. recompute and the root case of recomputeRegion
     * use it.
     */
    protected abstract void transform(Transformation transformation);

    /**
     * Receives only a non-empty, canonical, valid path, and the caller returns its result
     * unchanged.
     */
    protected abstract <R, S> R pathTransform(String path, PathTransformation<T, R, S> pathTransformation, S input);

    /**
     * Handles the empty path. Each caller passes a guard, an updater, a clearPrevious function
     * (null from put, compute and findAndCompute) and a selector over the old and new values.
     */
    protected abstract T updateDefault(
        Predicate<T> predicate,
        UnaryOperator<T> updater,
        UnaryOperator<T> clearPrevious,
        BinaryOperator<T> previousValue
    );

    @Override
    public final T put(String path, T value) {
        // A null value is rejected before the path is looked at, even when the path is invalid.
        Objects.requireNonNull(value);
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            // The guard accepts any current default, and the selector picks the old value as the
            // result.
            return updateDefault(v -> true, v -> value, null, (oldValue, newValue) -> oldValue);
        }
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return pathTransform(canonical, transformations().put(), value);
    }

    @Override
    public final T putIfAbsent(String path, T value) {
        Objects.requireNonNull(value);
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            // The guard accepts only a null default, and the selector returns null instead of the
            // old value.
            return updateDefault(v -> v == null, v -> value, v -> v, (oldValue, newValue) -> null);
        }
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return pathTransform(canonical, transformations().putIfAbsent(), value);
    }

    @Override
    public final Pair<T, String> putIfBranchAbsent(String path, T value) {
        String canonical = TopicPathUtilities.canonicalisePath(path);
        // This method has no empty-path branch, so an empty path goes straight to isValidPath.
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        ValueNode n = pathTransform(canonical, transformations().putIfBranchAbsent(), Objects.requireNonNull(value));
        // A null node is passed back as null. Otherwise the node's value is paired with the path
        // it is bound to.
        if (n == null) return null;
        return Pair.of(value(n), n.path());
    }

    @Override
    public final T remove(String path, Predicate<T> filter) {
        Objects.requireNonNull(filter);
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            // The guard needs a present value that passes filter, the updater clears it, and the
            // old value is selected.
            return updateDefault(v -> v != null && filter.test(v), v -> null, v -> null, (oldValue, newValue) -> oldValue);
        }
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return pathTransform(canonical, transformations().remove(), filter);
    }

    @Override
    public final T compute(String path, Function<? super T, ? extends T> mapper) {
        Objects.requireNonNull(mapper);
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            // The selector picks the mapper's output as the result.
            return updateDefault(v -> true, mapper::apply, null, (oldValue, newValue) -> newValue);
        }
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return pathTransform(canonical, transformations().compute(), mapper);
    }

    @Override
    public final T findAndCompute(String path, BiFunction<String, ? super T, ? extends T> mapper) {
        Objects.requireNonNull(mapper);
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            // At the root, the mapper is given the empty string as the path.
            return updateDefault(v -> true, d -> mapper.apply("", d), null, (oldValue, newValue) -> newValue);
        }
        if (!TopicPathUtilities.isValidPath(canonical)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return pathTransform(canonical, transformations().findAndCompute(), mapper);
    }

    @Override
    public final void recompute(Function<? super T, ? extends T> mapper) {
        Objects.requireNonNull(mapper);
        // The default is remapped only when it is non-null. Then every path from the root is
        // remapped, with p -> false excluding no path and the path argument ignored.
        updateDefault(v -> v != null, mapper::apply, v -> null, (oldValue, newValue) -> null);
        transform(transformations().recomputeRegionFromRoot(
            p -> false,
            (p, v) -> mapper.apply(v)
        ));
    }

    @Override
    public void recomputeRegion(
        String path,
        Predicate<String> excludedPaths,
        BiFunction<String, ? super T, ? extends T> mergePath,
        BiFunction<String, ? super T, ? extends T> mergeIncluded
    ) {
        Objects.requireNonNull(excludedPaths);
        Objects.requireNonNull(mergePath);
        Objects.requireNonNull(mergeIncluded);
        String canonical = TopicPathUtilities.canonicalisePath(path);
        if (canonical.isEmpty()) {
            // For the root region, the default is merged through mergePath under the empty path,
            // and then the whole tree is recomputed with the caller's exclusion and mergeIncluded.
            updateDefault(v -> true, v -> mergePath.apply("", v), null, (oldValue, newValue) -> null);
            transform(transformations().recomputeRegionFromRoot(
                excludedPaths,
                mergeIncluded
            ));
        }
        else {
            if (!TopicPathUtilities.isValidPath(canonical)) {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
            // mergePath is passed as the input, while excludedPaths and mergeIncluded configure
            // the transformation.
            pathTransform(canonical, transformations().recomputeRegion(
                excludedPaths,
                mergeIncluded
            ), mergePath);
        }
    }

    // Creates a root node whose lookups are served by the hash index
    protected static final Root createIndexedRootNode(Node[] children, HashIndex index) {
        return new IndexedRootNode(children, index);
    }

    @NotThreadSafe
    private static final class IndexedRootNode extends AbstractRoot {

        private final HashIndex index;

        private IndexedRootNode(Node[] children, HashIndex index) {
            super(children);
            this.index = index;
        }

        @Override
        public ValueNode find(String query) {
            // HashIndex.find starts at the deepest level the query reaches and falls back one
            // level at a time, so it returns the longest matching prefix, or null.
            return index.find(query);
        }

        @Override
        public <A, T> A forwardReduce(String query, A initial, HierarchyIndexView.Reducer<A, T> accumulator) {
            // Accumulates matches from the shallowest depth downward, and stops early at a matched
            // node that has no children.
            return index.reduce(query, initial, accumulator);
        }

        @Override
        public Stream<Node> nodesAlongPath(String query) {
            // A lazy, sequential stream of the matched nodes along the query, which ends after a
            // matched node that has no children.
            return index.nodesAlongPath(query);
        }

    }

}
