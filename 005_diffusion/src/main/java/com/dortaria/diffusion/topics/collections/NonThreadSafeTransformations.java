/*
 * Supplies the in-place policy for single-threaded indexes: child arrays are handed back uncloned,
 * and replacing a value rewrites the existing node's value instead of creating a new node. The
 * node therefore keeps its identity, children and any index entry. One shared instance exists per
 * compaction mode, returned by instance.
 */
package com.dortaria.diffusion.topics.collections;

/**
 * A Transformation engine for the indexes built by
 * {@link com.dortaria.diffusion.topics.collections.NonThreadSafeHierarchyIndex}.
 * <p>
 * Child arrays are modified in place and value nodes have their values changed directly.
 */
class NonThreadSafeTransformations<T> extends Transformations<T> {

    private static final NonThreadSafeTransformations<Object> STANDARD_REMOVAL_COMPACTION
        = new NonThreadSafeTransformations<>(false);

    private static final NonThreadSafeTransformations<Object> REDUCED_REMOVAL_COMPACTION
        = new NonThreadSafeTransformations<>(true);

    static <T> NonThreadSafeTransformations<T> instance(boolean reducedRemovalCompaction) {
        return (NonThreadSafeTransformations<T>)
            (reducedRemovalCompaction ? REDUCED_REMOVAL_COMPACTION : STANDARD_REMOVAL_COMPACTION);
    }

    protected NonThreadSafeTransformations(boolean reducedRemovalCompaction) {
        super(reducedRemovalCompaction);
    }

    /**
     * Returning the same array means callers write straight into the live children array, and
     * every holder of that array sees the change.
     */
    @Override
    protected final Node[] arrayCloneIfNecessary(Node[] nodes) {
        return nodes;
    }

    @Override
    protected final Node[] arrayReplaceValueNode(
        Index index,
        T value,
        Node[] children,
        int i,
        ValueNode nearestParent,
        ValueNode oldNode) {

        // The node object stays in place, so the index, nearestParent and slot i are left
        // untouched.
        oldNode.changeValue(value);
        return children;
    }
}
