/*
 * Maps slash-delimited paths to values in a tree of immutable nodes, each holding its full path,
 * an optional value and an array of children, all reached through one atomically swapped array of
 * roots. Lookups read a snapshot of the roots and descend by segment-aligned prefix matching.
 * Writes go through transform, which rebuilds only the nodes along the path using transformNodes
 * with a Put or Remove callback, then retries with compare-and-set until no other writer has
 * swapped the roots meanwhile. Nodes with a null value serve only as branches to deeper entries.
 */
package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.selectors.TopicPathUtilities;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Concurrent implementation of a slash-delimited path (e.g. "a/b/c") lookup hierarchy.
 *
 * This stores nodes in a thread-safe nested hierarchy. Each node has a path and a value.
 * Multiple root nodes are possible.
 *
 * @param <T> type of value in index
 *
 * @see HierarchyIndex
 */
@ThreadSafe
public final class HierarchyIndexImpl<T> implements HierarchyIndex<T> {

    /**
     * A subtree node.
     */
    @Immutable
    static final class Node {

        /**
         * Holds the full path, such as "a/b" for a child of "a", not just the last segment; value
         * is null on a node that only links deeper entries.
         */
        private final String path;
        private final Object value;
        /**
         * Never written after construction; writers build new arrays instead, so readers walk it
         * without locking.
         */
        private final Node[] children;

        private Node(String path, Object value, Node[] children) {
            super();
            this.path = path;
            this.value = value;
            this.children = children;
        }

        String path() {
            return path;
        }

        Object value() {
            return value;
        }

        Node[] children() {
            return children;
        }

        Node find(String query) {
            return find(query, null);
        }

        /**
         * Returns the deepest node whose path equals the query or is a segment-aligned prefix of
         * it, whether or not that node has a value. For a root call lastNode is null, so a
         * non-matching root gives null. Example: with "a" and "a/b", the query "a/b/c" descends
         * into "a/b", which has no matching child and is returned.
         */
        private Node find(String query, Node lastNode) {
            if (query.equals(path)) {
                return this;
            } else {
                if (matches(query, path, 0)) {
                    // Skips the parent path and its slash so children are compared only on the
                    // rest; parent "a/b" gives s = 4.
                    final int s = path.length() + 1;
                    for (Node c : children()) {
                        if (matches(query, c.path, s)) {
                            return c.find(query, c);
                        }
                    }
                    return this;
                } else {
                    return lastNode;
                }
            }
        }

        /**
         * Looks at most one level down: this node on an exact match, else the first child on the
         * query's path, else this node when it is a prefix, else null.
         */
        private Node findFirst(String query) {
            if (query.equals(path)) {
                return this;
            } else {
                if (matches(query, path, 0)) {
                    final int s = path.length() + 1;
                    for (Node c : children()) {
                        if (matches(query, c.path, s)) {
                            return c;
                        }
                    }
                    return this;
                } else {
                    return null;
                }
            }
        }

        /**
         * True when match is a prefix of base ending at a segment boundary, checking only from
         * offset because the caller has already compared the earlier characters. Example:
         * ("a/b/c", "a/b", 0) is true since charAt(3) is '/', while ("a/bc", "a/b", 0) is false. A
         * base shorter than match fails regionMatches first, which keeps charAt(l) in range.
         */
        private static boolean matches(String base, String match, int offset) {
            int l = match.length();
            return base.regionMatches(offset, match, offset, l - offset)
                    && ((base.length() == l) || (base.charAt(l) == '/'));
        }

        private void visit(Visitor v) {
            v.visit(this);
            for (Node c : children()) {
                c.visit(v);
            }
        }

        @Override
        public String toString() {
            return String.format("%s -> %s", path, value);
        }
    }

    /**
     * One zero-length array is shared by every leaf and by the empty roots; sharing works because
     * these arrays are never written.
     */
    private static final Node[] EMPTY_NODES = new Node[0];

    /**
     * These three helpers always return a fresh array and leave the input untouched, because
     * concurrent lookups or a retried transform may still read it. Example: removing index 1 from
     * [x, y, z] copies x and then z into a two-slot array.
     */
    private static Node[] removeNode(Node[] ns, int i) {
        final Node[] result = new Node[ns.length - 1];
        System.arraycopy(ns, 0, result, 0, i);
        System.arraycopy(ns, i + 1, result, i, result.length - i);
        return result;
    }

    private static Node[] setNode(Node[] ns, int i, Node n) {
        final Node[] result = new Node[ns.length];
        System.arraycopy(ns, 0, result, 0, i);
        result[i] = n;
        System.arraycopy(ns, i + 1, result, i + 1, result.length - i - 1);
        return result;
    }

    private static Node[] addNode(Node[] ns, Node n) {
        final Node[] result = Arrays.copyOf(ns, ns.length + 1);
        result[ns.length] = n;
        return result;
    }

    /**
     * Callbacks for transformNodes: the first three act on the last path segment, the two branch
     * methods rebuild an intermediate level around its already transformed children, and each
     * returns the array that replaces ns.
     */
    private static interface Transformation {

        Node[] filterFailed(Node[] ns, int i);

        Node[] found(Node[] ns, int i);

        Node[] missing(Node[] ns, String path);

        Node[] foundBranch(Node[] ns, int i, Node[] grandchildren);

        Node[] missingBranch(Node[] ns, String path, Node[] grandchildren);

        Object getResult();
    }

    private static abstract class AbstractTransformationWithResult implements Transformation {

        /**
         * Set by whichever of filterFailed, found or missing runs at the last segment; each pass
         * reaches exactly one of them, so after a retry it holds the final attempt's result.
         */
        private Object result;

        @Override
        public Object getResult() {
            return result;
        }

        protected void setResult(Object result) {
            this.result = result;
        }
    }

    /**
     * With the IS_ABSENT filter, an existing non-null value is kept and returned, while a
     * value-less branch takes the new value and keeps its children.
     */
    private static final class Put extends AbstractTransformationWithResult {

        private final Object value;

        Put(Object value) {
            super();
            this.value = value;
        }

        @Override
        public Node[] filterFailed(Node[] ns, int i) {
            setResult(ns[i].value);
            return ns;
        }

        @Override
        public Node[] found(Node[] ns, int i) {
            setResult(null);
            final Node n = ns[i];
            return setNode(ns, i, new Node(n.path, value, n.children));
        }

        @Override
        public Node[] missing(Node[] ns, String path) {
            setResult(null);
            return addNode(ns, new Node(path, value, EMPTY_NODES));
        }

        @Override
        public Node[] foundBranch(Node[] ns, int i, Node[] ms) {
            final Node n = ns[i];
            return setNode(ns, i, new Node(n.path, n.value, ms));
        }

        @Override
        public Node[] missingBranch(Node[] ns, String path, Node[] ms) {
            // Creates a value-less branch so a leaf can sit under a segment that was absent;
            // putting "a/b/c" into an empty index creates "a" and "a/b" this way.
            return addNode(ns, new Node(path, null, ms));
        }
    }

    /**
     * Returns the removed value, or null when the path is missing or the filter rejects the
     * current value.
     */
    private static final class Remove extends AbstractTransformationWithResult {

        private Remove() {
            super();
        }

        @Override
        public Node[] filterFailed(Node[] ns, int i) {
            setResult(null);
            return ns;
        }

        @Override
        public Node[] found(Node[] ns, int i) {
            final Node n = ns[i];
            setResult(n.value);
            if (n.children.length > 0) {
                // don't remove the actual node, just delete the value
                return setNode(ns, i, new Node(n.path, null, n.children));
            } else {
                return removeNode(ns, i);
            }
        }

        @Override
        public Node[] missing(Node[] ns, String path) {
            setResult(null);
            return ns;
        }

        @Override
        public Node[] foundBranch(Node[] ns, int i, Node[] ms) {
            final Node n = ns[i];
            // An identical child array means nothing changed below; returning ns itself passes
            // that identity upward, so the roots are compared and set to the very same array.
            if (ms == n.children) {
                // no changes
                return ns;
            }
            // A value-less branch that has lost its last child is dropped as well, so emptied
            // branches disappear level by level on the way up.
            if ((n.value == null) && (ms.length == 0)) {
                return removeNode(ns, i);
            }
            return setNode(ns, i, new Node(n.path, n.value, ms));
        }

        @Override
        public Node[] missingBranch(Node[] ns, String path, Node[] ms) {
            return ns;
        }

    }

    // transformation is different depending on whether the nodes change and what change
    private static Node[] transformNodes(
            Node[] ns, String path, int lastSeparator, Transformation f, HierarchyIndex.Filter<Object> filter
            ) {
        // Nodes store full paths, so each level compares a longer prefix of the same string. For
        // "a/b/c": from 0 the search starts at index 1 and finds 1, so part is "a"; from 1 it
        // finds 3, giving "a/b"; from 3 it finds nothing, so the leaf level matches the whole
        // path.
        final int separator = path.indexOf('/', lastSeparator + 1);
        if (separator == -1) {
            // last path segment, apply the filtered transformation
            for (int i = 0; i < ns.length; i++) {
                final Node n = ns[i];
                if (n.path.equals(path)) {
                    // The filter sees the current value, which is null on a value-less branch.
                    if (!filter.accept(n.value)) {
                        return f.filterFailed(ns, i);
                    } else {
                        return f.found(ns, i);
                    }
                }
            }
            return f.missing(ns, path);
        } else {
            final String part = path.substring(0, separator);
            for (int i = 0; i < ns.length; i++) {
                final Node n = ns[i];
                if (n.path.equals(part)) {
                    final Node[] ms = transformNodes(n.children, path, separator, f, filter);
                    return f.foundBranch(ns, i, ms);
                }
            }
            // A missing segment still has the rest built on an empty array, so a leaf callback
            // always runs and sets the result; the branch callback then decides whether to attach
            // it.
            final Node[] ms = transformNodes(EMPTY_NODES, path, separator, f, filter);
            return f.missingBranch(ns, part, ms);
        }
    }

    /**
     * Walks a single snapshot of the roots, so writes that swap the roots mid-walk do not affect
     * it.
     */
    void visit(Visitor visitor) {
        for (Node n : roots.get()) {
            n.visit(visitor);
        }
    }

    /**
     * The only mutable state; transform replaces the whole array and never edits it in place.
     */
    private final AtomicReference<Node[]> roots = new AtomicReference<>(EMPTY_NODES);

    @Override
    @SuppressWarnings("unchecked")
    public T findFirst(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        for (Node r : roots.get()) {
            final Node n = r.findFirst(canonicalPath);
            if (n != null) {
                return (T) n.value;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Pair<T, String> findFirstWithPath(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        for (Node r : roots.get()) {
            final Node n = r.findFirst(canonicalPath);
            if (n != null) {
                // A value-less node ends the search with null rather than trying later roots;
                // otherwise the returned path is the node's own, e.g. "a" for the query "a/b".
                if (n.value != null) {
                    return Pair.of((T) n.value, n.path);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T findLast(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        for (Node r : roots.get()) {
            // Gives the value of the deepest node on the path, which is null when that node is
            // only a branch.
            final Node n = r.find(canonicalPath);
            if (n != null) {
                return (T) n.value;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Pair<T, String> findLastWithPath(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        for (Node r : roots.get()) {
            final Node n = r.find(canonicalPath);
            if (n != null) {
                if (n.value != null) {
                    return Pair.of((T) n.value, n.path);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        for (Node r : roots.get()) {
            final Node n = r.find(canonicalPath);
            if (n != null) {
                // find may stop at a shorter prefix, and only an exact match counts; an index
                // holding just "a" returns null for "a/b".
                if (canonicalPath.equals(n.path)) {
                    return (T) n.value;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasDescendants(String path) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        for (Node r : roots.get()) {
            final Node n = r.find(canonicalPath);
            if (n != null) {
                if (canonicalPath.equals(n.path)) {
                    return n.children().length > 0;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private static final HierarchyIndex.Filter<Object> IS_ABSENT = new HierarchyIndex.Filter<Object>() {

        @Override
        public boolean accept(Object oldValue) {
            return oldValue == null;
        }
    };

    @Override
    public T putIfAbsent(String path, T value) {
        // Null cannot be stored because a null value marks an empty slot: IS_ABSENT would treat it
        // as absent and size would not count it.
        if (value == null) {
            throw new NullPointerException("Null values are not supported");
        }
        return transform(path, new Put(value), IS_ABSENT);
    }

    @Override
    public T remove(String path, HierarchyIndex.Filter<T> filter) {
        return transform(path, new Remove(), filter);
    }

    @SuppressWarnings("unchecked")
    private <F> T transform(String path, Transformation op, HierarchyIndex.Filter<F> filter) {
        final String canonicalPath = TopicPathUtilities.canonicalisePath(path);
        Node[] oldRoots;
        Node[] result;
        do {
            oldRoots = roots.get();
            // Each attempt rebuilds from a fresh snapshot; if another writer swapped the roots
            // meanwhile, compareAndSet fails and the work is redone on the new roots.
            result = transformNodes(oldRoots, canonicalPath, 0, op, (HierarchyIndex.Filter<Object>) filter);
        } while (!roots
                .compareAndSet(oldRoots, result));
        // Read after the loop, so it belongs to the attempt whose roots were installed.
        return (T) op.getResult();
    }

    @Override
    public int size() {
        // The AtomicInteger is a counter the anonymous visitor can capture and increment; only
        // nodes with values are counted, so branches are left out.
        final AtomicInteger size = new AtomicInteger();
        visit(new Visitor() {

            @Override
            public void visit(Node node) {
                if (node.value() != null) {
                    size.incrementAndGet();
                }
            }
        });
        return size.get();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append('[');
        visit(new Visitor() {

            @Override
            public void visit(Node n) {
                if (n.value() != null) {
                    // The builder starts with '[', so a length above 1 means an entry was already
                    // written and needs a separator, giving "[a -> 1, a/b/c -> 2]".
                    if (sb.length() > 1) {
                        sb.append(", ");
                    }
                    sb.append(n.toString());
                }
            }
        });
        sb.append(']');
        return sb.toString();
    }

    /**
     * Callback for visiting the nodes in the tree.
     */
    static interface Visitor {
        /**
         * Called once per node, parents before their children, branches included.
         */
        void visit(Node node);
    }

}
