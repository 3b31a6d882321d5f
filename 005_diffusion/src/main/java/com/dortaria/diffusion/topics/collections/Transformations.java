package com.dortaria.diffusion.topics.collections;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The transformations of a hierarchy index tree.
 * <p>
 * The tree has one node for each path segment: a node's path is its parent's path, a '/' and one
 * more segment. Value nodes hold the values; valueless nodes only lead to deeper nodes, and are
 * pruned once no node is left below them. Children arrays are sorted by path and may end in
 * {@code null} slots.
 * <p>
 * Subclasses decide whether arrays and nodes are changed in place or copied. When nodes are
 * changed in place, a removal shifts the children within their array if reduced removal
 * compaction was asked for, and otherwise copies them into an array of the exact size.
 *
 * @param <T> the value type of the index
 */
abstract class Transformations<T> {

    static final Node[] EMPTY_NODES = new Node[0];

    private final boolean reducedRemovalCompaction;

    private final boolean inPlace = this instanceof NonThreadSafeTransformations;

    protected Transformations(boolean reducedRemovalCompaction) {
        this.reducedRemovalCompaction = reducedRemovalCompaction;
    }

    /**
     * Fails unless the value nodes created by this instance link to their nearest parents.
     */
    void requireParentLinks() {
        throw new UnsupportedOperationException("The index has no parent links");
    }

    /**
     * Creates a value node and adds it to the index.
     */
    protected ValueNode createNode(Index index, String path, ValueNode nearestParent, Node[] children, Object value) {
        ValueNode result = AbstractHierarchyViewImpl.createValueNode(path, children, value);
        index.put(result);
        return result;
    }

    /**
     * Removes a value node from the index.
     *
     * @return the children that take the place of the removed node's children
     */
    protected Node[] removeNode(Index index, ValueNode node, Node[] newChildren) {
        index.remove(node);
        return newChildren;
    }

    /**
     * @return the array to change in place of {@code nodes}
     */
    protected abstract Node[] arrayCloneIfNecessary(Node[] nodes);

    /**
     * @return the children with the value of node {@code i} replaced
     */
    protected abstract Node[] arrayReplaceValueNode(
        Index index,
        T value,
        Node[] children,
        int i,
        ValueNode nearestParent,
        ValueNode oldNode);

    /**
     * Sets the value at the path. The result is the value replaced, or null.
     */
    PathTransformation<T, T, T> put() {
        return (root, defaultValue, index, path, result, value) -> walk(index, root.children(), path, 0, null,
            (cs, i, end, np) -> {
                result.accept(i >= 0 && cs[i] instanceof ValueNode ? value((ValueNode) cs[i]) : null);
                return set(index, cs, i, end, np, path, value);
            });
    }

    /**
     * Sets the value at the path unless one is there. The result is the value found, or null.
     */
    PathTransformation<T, T, T> putIfAbsent() {
        return (root, defaultValue, index, path, result, value) -> walk(index, root.children(), path, 0, null,
            (cs, i, end, np) -> {
                if (i >= 0 && cs[i] instanceof ValueNode) {
                    result.accept(value((ValueNode) cs[i]));
                    return cs;
                }
                return set(index, cs, i, end, np, path, value);
            });
    }

    /**
     * Sets the value at the path unless an ancestor holds a value. The result is that ancestor,
     * or null.
     */
    PathTransformation<T, ValueNode, T> putIfBranchAbsent() {
        return (root, defaultValue, index, path, result, value) -> walk(index, root.children(), path, 0, null,
            (cs, i, end, np) -> {
                if (np != null) {
                    result.accept(np);
                    return cs;
                }
                return set(index, cs, i, end, np, path, value);
            });
    }

    /**
     * Removes the value at the path if the filter accepts it. The result is the value found, or
     * null.
     */
    PathTransformation<T, T, Predicate<T>> remove() {
        return (root, defaultValue, index, path, result, filter) -> walk(index, root.children(), path, 0, null,
            (cs, i, end, np) -> {
                if (i >= 0 && cs[i] instanceof ValueNode) {
                    T v = value((ValueNode) cs[i]);
                    result.accept(v);
                    if (filter.test(v)) {
                        return settle(index, cs, i, cs[i], cs[i].children(), np, null);
                    }
                }
                return cs;
            });
    }

    /**
     * Maps the value at the path (null if absent) to a new one; a null result removes it. The
     * result is the new value.
     */
    PathTransformation<T, T, Function<? super T, ? extends T>> compute() {
        return (root, defaultValue, index, path, result, mapper) -> walk(index, root.children(), path, 0, null,
            (cs, i, end, np) -> {
                T v = mapper.apply(i >= 0 && cs[i] instanceof ValueNode ? value((ValueNode) cs[i]) : null);
                result.accept(v);
                return set(index, cs, i, end, np, path, v);
            });
    }

    /**
     * Maps the value of the closest value node at or above the path, given with its path. Without
     * one, the default value is mapped and the new value set at the path. The result is the new
     * value.
     */
    PathTransformation<T, T, BiFunction<String, ? super T, ? extends T>> findAndCompute() {
        return (root, defaultValue, index, path, result, mapper) -> {
            ValueNode found = root.find(path);
            String target = found != null ? found.path() : path;
            T v = mapper.apply(target, found != null ? value(found) : defaultValue);
            result.accept(v);
            return walk(index, root.children(), target, 0, null, (cs, i, end, np) -> set(index, cs, i, end, np, target, v));
        };
    }

    /**
     * Maps the value of the closest value node at or above the path (or the default value, with
     * the empty path) to the new value at the path, given as the state, and maps each value
     * below the path that is not excluded. The result is the new value at the path.
     */
    PathTransformation<T, T, BiFunction<String, ? super T, ? extends T>> recomputeRegion(
        Predicate<String> excludedPaths,
        BiFunction<String, ? super T, ? extends T> mergeIncluded) {

        return (root, defaultValue, index, path, result, mergePath) -> {
            ValueNode found = root.find(path);
            T v = found != null ? mergePath.apply(found.path(), value(found)) : mergePath.apply("", defaultValue);
            result.accept(v);
            return walk(index, root.children(), path, 0, null, (cs, i, end, np) -> {
                if (i < 0) {
                    return set(index, cs, i, end, np, path, v);
                }
                Node c = cs[i];
                Node[] children = recompute(
                    index, c.children(), c instanceof ValueNode ? (ValueNode) c : np, excludedPaths, mergeIncluded);
                return settle(index, cs, i, c, children, np, v);
            });
        };
    }

    /**
     * Maps every value that is not excluded; null results remove the values.
     */
    Transformation recomputeRegionFromRoot(
        Predicate<String> excludedPaths,
        BiFunction<String, ? super T, ? extends T> mapper) {

        return (root, index) -> recompute(index, root.children(), null, excludedPaths, mapper);
    }

    /**
     * The step taken at the end of a walk down a path.
     */
    @FunctionalInterface
    private interface Step {

        /**
         * @param cs the children at the level reached
         * @param i the index of the node at the path, or -(insertion point + 1) where the walk met
         *          no node
         * @param end the end of the segment of the path at the level reached
         * @param nearestParent the closest value node above the level reached
         * @return the new children
         */
        Node[] apply(Node[] cs, int i, int end, ValueNode nearestParent);
    }

    private Node[] walk(Index index, Node[] cs, String path, int start, ValueNode nearestParent, Step step) {
        int end = path.indexOf('/', start);
        if (end < 0) {
            end = path.length();
        }
        int i = AbstractHierarchyViewImpl.findChild(cs, path, start, end);
        if (i < 0 || end == path.length()) {
            return step.apply(cs, i, end, nearestParent);
        }
        Node c = cs[i];
        Node[] children =
            walk(index, c.children(), path, end + 1, c instanceof ValueNode ? (ValueNode) c : nearestParent, step);
        return settle(index, cs, i, c, children, nearestParent, c instanceof ValueNode ? ((ValueNode) c).value() : null);
    }

    /**
     * Sets a value, or removes it if null, where a walk ended.
     */
    private Node[] set(Index index, Node[] cs, int i, int end, ValueNode nearestParent, String path, Object value) {
        if (i >= 0) {
            return settle(index, cs, i, cs[i], cs[i].children(), nearestParent, value);
        }
        if (value == null) {
            return cs;
        }
        return insertAt(cs, -(i + 1), createBranch(index, path, end, nearestParent, value));
    }

    private Node[] recompute(
        Index index,
        Node[] cs,
        ValueNode nearestParent,
        Predicate<String> excludedPaths,
        BiFunction<String, ? super T, ? extends T> mapper) {

        Node[] result = cs;
        // Backwards, so a removal only shifts nodes already done.
        for (int k = AbstractHierarchyViewImpl.firstNull(cs, 0, cs.length) - 1; k >= 0; k--) {
            Node c = result[k];
            if (excludedPaths.test(c.path())) {
                continue;
            }
            boolean hasValue = c instanceof ValueNode;
            Node[] children = recompute(
                index, c.children(), hasValue ? (ValueNode) c : nearestParent, excludedPaths, mapper);
            Object v = hasValue ? mapper.apply(c.path(), value((ValueNode) c)) : null;
            result = settle(index, result, k, c, children, nearestParent, v);
        }
        return result;
    }

    /**
     * Gives node {@code k} of {@code cs}, which is {@code c}, the children and value (none if
     * null); a valueless node without children is removed.
     *
     * @return the new children array
     */
    private Node[] settle(Index index, Node[] cs, int k, Node c, Node[] children, ValueNode nearestParent, Object value) {
        Node[] result = cs;
        Node node = c;
        if (children != c.children()) {
            if (value == null && !(c instanceof ValueNode) && AbstractHierarchyViewImpl.firstNull(children, 0, children.length) == 0) {
                return removeAt(result, k);
            }
            node = rebuild(index, c, children, nearestParent);
            if (node != c) {
                result = replaceAt(result, k, node);
            }
        }
        if (node instanceof ValueNode) {
            ValueNode vn = (ValueNode) node;
            if (value == null) {
                Node[] remaining = removeNode(index, vn, vn.children());
                if (AbstractHierarchyViewImpl.firstNull(remaining, 0, remaining.length) == 0) {
                    return removeAt(result, k);
                }
                return replaceAt(result, k, AbstractHierarchyViewImpl.createNodeWithNoValue(vn.path(), remaining));
            }
            if (value != vn.value()) {
                @SuppressWarnings("unchecked")
                T newValue = (T) value;
                return arrayReplaceValueNode(index, newValue, result, k, nearestParent, vn);
            }
            return result;
        }
        if (value != null) {
            return replaceAt(result, k, createNode(index, node.path(), nearestParent, node.children(), value));
        }
        return result;
    }

    /**
     * @return the node with the children, the same node if changed in place
     */
    private Node rebuild(Index index, Node c, Node[] children, ValueNode nearestParent) {
        if (inPlace) {
            c.setChildren(children);
            return c;
        }
        if (c instanceof ValueNode) {
            return createNode(index, c.path(), nearestParent, children, ((ValueNode) c).value());
        }
        return AbstractHierarchyViewImpl.createNodeWithNoValue(c.path(), children);
    }

    /**
     * Creates the nodes from the segment of the path ending at {@code end} down to a value node
     * at the path.
     */
    private Node createBranch(Index index, String path, int end, ValueNode nearestParent, Object value) {
        if (end == path.length()) {
            return createNode(index, path, nearestParent, EMPTY_NODES, value);
        }
        int next = path.indexOf('/', end + 1);
        Node child = createBranch(index, path, next < 0 ? path.length() : next, nearestParent, value);
        return AbstractHierarchyViewImpl.createNodeWithNoValue(path.substring(0, end), new Node[] {child});
    }

    private Node[] replaceAt(Node[] cs, int k, Node node) {
        Node[] result = arrayCloneIfNecessary(cs);
        result[k] = node;
        return result;
    }

    private Node[] insertAt(Node[] cs, int k, Node node) {
        int size = AbstractHierarchyViewImpl.firstNull(cs, 0, cs.length);
        Node[] result = size < cs.length
            ? arrayCloneIfNecessary(cs)
            : Arrays.copyOf(cs, inPlace ? Math.max(2, size * 2) : size + 1);
        System.arraycopy(result, k, result, k + 1, size - k);
        result[k] = node;
        return result;
    }

    private Node[] removeAt(Node[] cs, int k) {
        int size = AbstractHierarchyViewImpl.firstNull(cs, 0, cs.length);
        if (size == 1) {
            return EMPTY_NODES;
        }
        if (inPlace && reducedRemovalCompaction) {
            System.arraycopy(cs, k + 1, cs, k, size - k - 1);
            cs[size - 1] = null;
            return cs;
        }
        Node[] result = new Node[size - 1];
        System.arraycopy(cs, 0, result, 0, k);
        System.arraycopy(cs, k + 1, result, k, size - k - 1);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(ValueNode node) {
        return (T) node.value();
    }
}
