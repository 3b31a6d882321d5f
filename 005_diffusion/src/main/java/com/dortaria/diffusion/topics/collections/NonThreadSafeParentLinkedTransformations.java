/*
 * Builds value nodes that carry a link to their nearest value-node ancestor, on top of the
 * in-place transformations. Creating a node indexes it and makes it the nearest parent of every
 * node in its children array; removing a node drops it from the index and hands the surviving
 * children the removed node's own nearest parent. One shared instance exists per compaction mode.
 */
package com.dortaria.diffusion.topics.collections;

/**
 * Like {@link NonThreadSafeTransformations}, but with parent links between value nodes.
 */
final class NonThreadSafeParentLinkedTransformations<T> extends NonThreadSafeTransformations<T> {

    private static final NonThreadSafeParentLinkedTransformations<Object> STANDARD_REMOVAL_COMPACTION
        = new NonThreadSafeParentLinkedTransformations<>(false);

    private static final NonThreadSafeParentLinkedTransformations<Object> REDUCED_REMOVAL_COMPACTION
        = new NonThreadSafeParentLinkedTransformations<>(true);

    /**
     * Returns the shared instance for the requested compaction mode, cast to the caller's value
     * type.
     */
    static <T> NonThreadSafeParentLinkedTransformations<T> instance(boolean reducedRemovalCompaction) {
        return (NonThreadSafeParentLinkedTransformations<T>)
            (reducedRemovalCompaction ? REDUCED_REMOVAL_COMPACTION : STANDARD_REMOVAL_COMPACTION);
    }

    private NonThreadSafeParentLinkedTransformations(boolean reducedRemovalCompaction) {
        super(reducedRemovalCompaction);
    }

    @Override
    void requireParentLinks() {
    }

    @Override
    protected ValueNode createNode(Index index, String path, ValueNode nearestParent, Node[] children, Object value) {
        ValueNode result =
            AbstractHierarchyViewImpl.createValueNodeWithParentLink(path, nearestParent, children, value);
        index.put(result);
        // Re-pointing the children means they now see the new node instead of whatever ancestor
        // they linked to before.
        setNearestParents(children, result);

        return result;
    }

    @Override
    protected Node[] removeNode(Index index, ValueNode node, Node[] newChildren) {
        index.remove(node);
        // Keeps the chain unbroken across the removed node: with value nodes at a, a/b and a/b/c,
        // removing a/b leaves a/b/c linked to a.
        setNearestParents(newChildren, node.nearestParent());

        return newChildren;
    }

    private static void setNearestParents(Node[] children, ValueNode parent) {
        AbstractHierarchyViewImpl.forEachNode(children, c -> c.setNearestParent(parent));
    }


}
