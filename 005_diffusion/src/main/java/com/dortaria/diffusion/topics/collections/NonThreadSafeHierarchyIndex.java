/*
 * Keeps a hierarchy index in plain mutable fields for use by one thread: the root node, the
 * default value, an optional hash index and a slot for the latest result. Each transformation
 * replaces the root's children array with the array the transformation returns, passing either the
 * hash index or Index.NULL_INDEX, so added or removed value nodes are indexed only when indexing
 * was requested. Path transformations report their result through this object acting as a
 * Consumer, and accept stores it for pathTransform to return. transformAndClear hands the whole
 * tree, with converted values, to a new index and leaves this one empty.
 */
package com.dortaria.diffusion.topics.collections;

import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.jcip.annotations.NotThreadSafe;

/**
 * A non-thread-safe implementation of {@link HierarchyIndex}, designed for thread-contained computation of indexes.
 */
@NotThreadSafe
final class NonThreadSafeHierarchyIndex<T>
    extends AbstractHierarchyIndexImpl<T>
    implements Consumer<Object> {

    private final NonThreadSafeTransformations<T> transformations;
    private Root root;
    private T defaultValue;
    /**
     * Written only by accept while pathTransform runs, so it holds the value reported by the
     * latest call and is meaningful only straight after it.
     */
    private Object result;
    /**
     * Null when the index is not indexed; transformAndClear replaces it with a fresh HashIndex
     * when it is.
     */
    private HashIndex hashIndex;

    /**
     * Creates a NonThreadSafeHierarchyIndex.
     *
     * @param transformations Implements the functional transformations which can be performed on the Tree
     * @param indexed If set to {@code true}, values will be indexed in a {@link HashIndex}.
     */
    NonThreadSafeHierarchyIndex(NonThreadSafeTransformations<T> transformations, boolean indexed, T defaultValue) {
        // A null hash index selects a plain root and makes index() fall back to Index.NULL_INDEX.
        this(indexed ? new HashIndex() : null, transformations, defaultValue);
    }

    private NonThreadSafeHierarchyIndex(HashIndex hashIndex, NonThreadSafeTransformations<T> transformations,
        T defaultValue) {

        // An indexed root is built around the hash index so that nodes created below it are
        // recorded there.
        this(
            hashIndex != null ? createIndexedRootNode(Transformations.EMPTY_NODES, hashIndex)
                : createRoot(Transformations.EMPTY_NODES),
            hashIndex, transformations, defaultValue
        );
    }

    private NonThreadSafeHierarchyIndex(Root root, HashIndex hashIndex,
        NonThreadSafeTransformations<T> transformations, T defaultValue) {

        this.transformations = transformations;
        this.root = root;
        this.hashIndex = hashIndex;
        this.defaultValue = defaultValue;
    }

    @Override
    protected NonThreadSafeTransformations<T> transformations() {
        return transformations;
    }

    @Override
    public Root root() {
        return root;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    protected T updateDefault(
        Predicate<T> shouldSet,
        UnaryOperator<T> calculateNewValue,
        UnaryOperator<T> notSetResult,
        BinaryOperator<T> setResult) {

        T oldValue = defaultValue;
        // When shouldSet rejects the current default it stays unchanged and notSetResult maps it;
        // otherwise the new value is stored before setResult sees both old and new.
        if (!shouldSet.test(oldValue)) {
            return notSetResult.apply(oldValue);
        }

        T newValue = calculateNewValue.apply(oldValue);
        defaultValue = newValue;

        return setResult.apply(oldValue, newValue);
    }

    @Override
    protected void transform(Transformation t) {
        root.setChildren(t.apply(root, index()));
    }

    private Index index() {
        return hashIndex != null ? hashIndex : Index.NULL_INDEX;
    }

    @Override
    protected <R, S> R pathTransform(String path, PathTransformation<T, R, S> f, S state) {
        // Cleared first so that a transformation which never calls the consumer returns null
        // rather than the previous call's result.
        result = null;
        // Passing this as the consumer routes the reported result into accept.
        root.setChildren(f.apply(root, defaultValue, index(), path, (Consumer<R>) this, state));
        return (R) result;
    }

    @Override
    public void accept(Object t) {
        this.result = t;
    }

    @Override
    public <V> HierarchyIndex<V> transformAndClear(final Function<T, V> updater) {
        // The cast lets the updater be applied to the untyped values held in value nodes.
        final Function<Object, V> relaxedUpdater = (Function<Object, V>) Objects.requireNonNull(updater);
        // A null default stays null and the updater is not called for it.
        V newDefault = defaultValue == null ? null : updater.apply(defaultValue);

        // Captured before root is replaced below, so mutateValues still reaches the old tree.
        Node[] children = root.children();
        NonThreadSafeHierarchyIndex<V> result;

        final IndexUpdater indexUpdater;

        // The new index takes over the current root and hash index unchanged, and this index gets
        // a fresh HashIndex and an empty indexed root.
        if (hashIndex != null) {
            // The existing hash index moves to the new hierarchy with its nodes, so needs no update
            indexUpdater = (c, level) -> {
            };

            result = new NonThreadSafeHierarchyIndex<V>(
                root, hashIndex, castTransformations(), newDefault
            );

            hashIndex = new HashIndex();
            root = createIndexedRootNode(Transformations.EMPTY_NODES, hashIndex);
        }
        else {
            // Without an existing hash index the new index is still built indexed, its HashIndex
            // filled by mutateValues through indexUpdater as each value is converted.
            final HashIndex indexedChildren = new HashIndex();
            indexUpdater = indexedChildren::put;

            result = new NonThreadSafeHierarchyIndex<V>(
                createIndexedRootNode(children, indexedChildren), indexedChildren, castTransformations(), newDefault
            );

            root = createRoot(Transformations.EMPTY_NODES);
        }

        // Runs after result already owns the children array, so values are converted in place on
        // nodes that now belong to the new index.
        mutateValues(relaxedUpdater, children, indexUpdater, 0);

        return result;
    }

    private <V> NonThreadSafeTransformations<V> castTransformations() {
        return (NonThreadSafeTransformations<V>) transformations;
    }

    private static <V> void mutateValues(
        final Function<Object, V> relaxedUpdater,
        Node[] children,
        IndexUpdater indexUpdater,
        int level) {

        // Scanning stops at the first null slot, so entries after it are never examined.
        for (Node c : children) {
            if (c == null) {
                break;
            }

            // Children are converted before their parent, one level deeper each time, starting at
            // level 0 for the root's direct children.
            mutateValues(
                relaxedUpdater,
                c.children(),
                indexUpdater,
                level + 1
            );

            if (c instanceof ValueNode) {
                ValueNode v = (ValueNode) c;

                Object oldValue = v.value();

                // Nodes holding null keep it; they are neither converted nor passed to the index
                // updater.
                if (oldValue != null) {
                    V newValue = relaxedUpdater.apply(oldValue);
                    v.changeValue(newValue);
                    indexUpdater.put(v, level);
                }
            }
        }
    }

    /**
     * Callback receiving each converted value node together with its depth.
     */
    @FunctionalInterface
    private interface IndexUpdater {

        void put(ValueNode node, int level);
    }

}
