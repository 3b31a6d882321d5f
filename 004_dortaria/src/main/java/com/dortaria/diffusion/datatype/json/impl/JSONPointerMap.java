package com.dortaria.diffusion.datatype.json.impl;

import com.dortaria.diffusion.util.Objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Maps JSONPointers to values, stored as a tree of pointer segments. This has
 * similar utility to a trie: it allows querying for all pointers with a given prefix.
 * <p>
 * This can be used to represent a JSON structure and to perform JSON operations.
 *
 * @param <T> the type of value in the map
 */
@NotThreadSafe
final class JSONPointerMap<T> implements Iterable<JSONPointerMap<T>.Entry> {

    /**
     * Empty map.
     */
    private static final JSONPointerMap<Object> EMPTY = new JSONPointerMap<>();

    /**
     * Root node of the pointer trie.
     */
    private final Entry root;

    /**
     * The number of values in the map.
     */
    private int size;

    /**
     * Constructor.
     */
    JSONPointerMap() {
        // The root has no segment and the empty pointer. It counts as an element only after
        // `put(ROOT, v)`.
        this.root = new Entry(null, JSONPointer.ROOT);
    }

    /**
     * Put a value in the map.
     *
     * @param p the pointer
     * @param v the value
     * @return the value mapped to {@code p} before the operation, or {@code null}
     */
    public T put(JSONPointer p, T v) {
        // Null values are refused because a `null` value marks a node that is not an element of
        // the map.
        Objects.requireNonNull(v);
        final Iterator<JSONPointer.Segment> i = p.segments().iterator();
        Entry node = root;
        while (i.hasNext()) {
            final JSONPointer.Segment s = i.next();
            // An index segment and a key segment never match each other, so index 0 and a key
            // `"0"` get separate children.
            final Entry c = node.findChild(s);
            if (c == null) {
                // Once a segment is missing, none of the later segments can exist either, so the
                // second loop adds them without searching.
                node = node.addChild(s);
                break;
            } else {
                node = c;
            }
        }
        while (i.hasNext()) {
            node = node.addChild(i.next());
        }
        // This may give a value to an existing intermediate node. `size` grows only if that node
        // had no value before.
        return node.setValue(v);
    }

    /**
     * @param p the pointer
     * @return {@code true} if the map contains a value for {@code p}
     */
    public boolean contains(JSONPointer p) {
        // This is correct only because values are never `null`; an intermediate node without a
        // value counts as absent.
        return get(p) != null;
    }

    /**
     * Get the value for a pointer.
     *
     * @param p the pointer
     * @return the value for {@code p}, or {@code null} if there is none
     */
    public T get(JSONPointer p) {
        // `getEntry` can return an intermediate node whose value is `null`.
        final Entry n = getEntry(p);
        if (n != null) {
            return n.getValue();
        } else {
            return null;
        }
    }

    /**
     * Get the entry for a pointer.
     *
     * @param p the pointer
     * @return the entry for {@code p}, or {@code null} if there is none
     */
    public JSONPointerMap<T>.Entry getEntry(JSONPointer p) {
        // An empty pointer returns the root.
        Entry result = root;
        for (JSONPointer.Segment s : p.segments()) {
            result = result.findChild(s);
            if (result == null) {
                return null;
            }
        }
        return result;
    }

    /**
     * Returns a map containing the entries for the given pointer {@code p} and
     * the pointers that are its descendants.
     *
     * @param p the prefix pointer
     * @return pointer map entries of {@code p} and its descendants
     */
    public JSONPointerMap<T> descendants(JSONPointer p) {
        final JSONPointerMap<T> result = new JSONPointerMap<>();
        Entry thisNode = root;
        Entry resultNode = result.root;
        final List<JSONPointer.Segment> segments = p.segments();
        final int n = segments.size();
        // For the root pointer this map itself is returned, not a copy.
        if (n == 0) {
            // All descendants of the root node are the entries themselves.
            return this;
        }
        for (int i = 0; i < n - 1; ++i) {
            final JSONPointer.Segment s = segments.get(i);
            thisNode = thisNode.findChild(s);
            if (thisNode == null) {
                // The shared empty map is returned, so callers must not modify the result.
                return empty();
            }
            // The prefix nodes belong to the result and have no value, so only values in the
            // subtree of `p` are counted.
            resultNode = resultNode.addChild(s);
        }
        final Entry last = thisNode.findChild(segments.get(n - 1));
        if (last == null) {
            return empty();
        }
        // The subtree is shared, not copied. Its entries still belong to this map, so `setValue`
        // or `removeDescendants` on them changes this map's `size`, not the result's.
        resultNode.children.add(last);
        result.size = last.count();
        return result;
    }

    /**
     * Returns a map containing the entries with non-{@code null} values
     * of this map corresponding to pointers that are <i>strict</i> prefixes
     * of the given pointer {@code p}, together with the entries for {@code p}
     * and its descendants.
     *
     * @param p     the pointer
     * @return the intersection of this mapping with {@code p}
     */
    public JSONPointerMap<T> intersection(JSONPointer p) {
        final JSONPointerMap<T> result = new JSONPointerMap<>();
        Entry thisNode = root;
        Entry resultNode = result.root;
        final List<JSONPointer.Segment> segments = p.segments();
        final int n = segments.size();
        // For the root pointer this map itself is returned, not a copy.
        if (n == 0) {
            // Every entry is a descendant of the root node.
            return this;
        }
        // `setValue` on the result's own nodes increases `result.size`, so the subtree count below
        // is added to it. For example, with `/a=1`, `/a/b=2`, `/a/b/c=3` and `/x=4`,
        // `intersection(/a/b)` holds `/a`, `/a/b` and `/a/b/c`, and its size is 3.
        if (thisNode.value != null) {
            resultNode.setValue(thisNode.value);
        }
        for (int i = 0; i < n - 1; ++i) {
            final JSONPointer.Segment s = segments.get(i);
            thisNode = thisNode.findChild(s);
            if (thisNode == null) {
                // Unlike `descendants`, a missing segment still returns the prefix values gathered
                // so far.
                return result;
            }
            resultNode = resultNode.addChild(s);
            if (thisNode.value != null) {
                resultNode.setValue(thisNode.value);
            }
        }
        final Entry last = thisNode.findChild(segments.get(n - 1));
        if (last == null) {
            return result;
        }
        // The subtree is shared with this map, in the same way as in `descendants`.
        resultNode.children.add(last);
        result.size += last.count();
        return result;
    }


    /**
     * @return the empty pointer map
     */
    private static <T> JSONPointerMap<T> empty() {
        @SuppressWarnings("unchecked") final JSONPointerMap<T> empty = (JSONPointerMap<T>) EMPTY;
        return empty;
    }

    /**
     * Returns the number of values in this map.
     *
     * @return the number of values this map contains
     */
    public int size() {
        return size;
    }

    @Override
    public Iterator<JSONPointerMap<T>.Entry> iterator() {
        final Deque<Entry> stack = new ArrayDeque<>();
        stack.push(root);
        return new AbstractEntryIterator() {

            @Override
            protected Entry nextWithValue() {
                // Pre-order traversal
                for (; ; ) {
                    Entry entry = stack.poll();
                    if (entry == null) {
                        break;
                    }
                    // Children are pushed in reverse, so they come off the stack in insertion
                    // order. For example, `/a=1`, `/a/b=2`, `/c=3` is visited as `/a`, `/a/b`,
                    // `/c`.
                    final ListIterator<Entry> reverseChildren = entry.children.listIterator(entry.children.size());
                    while (reverseChildren.hasPrevious()) {
                        stack.push(reverseChildren.previous());
                    }
                    // Entries without a value are walked through but never returned.
                    if (entry.value != null) {
                        return entry;
                    }
                }
                return null;
            }
        };
    }

    /**
     * Supports dive down ascend-post-order traversal.
     * Defines the state of a node being ascended in post-order.
     * A leaf entry reached during a dive down (without children),
     * can be represented solely by an {@link Entry}, as it has no state to be tracked.
     */
    @NotThreadSafe
    private final class PostOrderState {

        /**
         * The entry.
         */
        private final Entry node;

        /**
         * Which children visited.
         */
        private int nextChild;

        /**
         * Constructor.
         *
         * @param node the entry being tracked
         */
        PostOrderState(Entry node) {
            this.node = node;
            this.nextChild = 0;
        }

        /**
         * Next child (of this entry) to visit.
         */
        public Entry nextChild() {
            List<Entry> children = node.children;
            if (nextChild >= children.size()) {
                return null;
            } else {
                return children.get(nextChild++);
            }
        }
    }

    /**
     * Post order iteration.
     *
     * @return the postorder iterator over the map
     */
    public Iterator<Entry> postOrder() {
        // The path of entries from the root to the iteration point.
        // A child with no children is visited directly, without path state.
        final Deque<PostOrderState> stack = new ArrayDeque<>();
        // Children come before their parent, and the root comes last. For the example in
        // `iterator()`, the order is `/a/b`, `/a`, `/c`.
        stack.push(new PostOrderState(root));

        return new AbstractEntryIterator() {

            @Override
            protected Entry nextWithValue() {
                // Dive down the first child from the root.
                // As soon as we reach a leaf entry, it is visited.
                for (; ; ) {
                    final PostOrderState state = stack.peek(); // the ascending node
                    if (state == null) {
                        // we are finished iteration
                        return null;
                    }
                    final Entry child = state.nextChild(); // the node to possibly dive into
                    if (child == null) {
                        // Ascend to the parent. Allow optional visit.
                        stack.pop();
                        if (state.node.value != null) {
                            return state.node;
                        }
                    } else if (child.children.isEmpty()) {
                        // we reached a leaf node, so visit is mandatory
                        assert child.value != null;
                        return child;
                    } else {
                        // Initiate diving down into the child's first child.
                        stack.push(new PostOrderState(child));
                    }
                }
            }
        };
    }

    /**
     * Pull iteration.
     */
    private abstract class AbstractEntryIterator implements Iterator<Entry> {

        /**
         * The next value to be returned by {@link #next()},
         * or {@code null} if there isn't one, in which case,
         * {@link #hasNext()} returns {@code false}.
         */
        private Entry next = nextWithValue();

        @Override
        public final boolean hasNext() {
            return next != null;
        }

        @Override
        public final Entry next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            final Entry result = next;
            next = nextWithValue();
            return result;
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * The next value-yielding entry, or {@code null} if there isn't one.
         *
         * @return next entry with non-{@code null} value field.
         */
        protected abstract Entry nextWithValue();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(size * 10);
        sb.append('{');
        final Iterator<Entry> entries = iterator();
        while (entries.hasNext()) {
            // A length above 1 means at least one entry follows the `'{'`.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(entries.next());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Node in the pointer tree.
     */
    @NotThreadSafe
    public final class Entry {

        /**
         * The path segment pointing to this entry from its parent.
         * {@code null} at root.
         */
        private final JSONPointer.Segment segment;

        /**
         * The path from the root.
         */
        private final JSONPointer pointer;

        /**
         * The content.
         * {@code null} if this entry is not an element of the map.
         */
        private T value;

        /**
         * The children of this entry.
         */
        private final List<Entry> children = new ArrayList<>();

        /**
         * Constructor.
         *
         * @param segment the path segment pointing to this entry from its parent
         * @param path    the full path from the root to this entry (the entry's full pointer)
         */
        private Entry(JSONPointer.Segment segment, JSONPointer path) {
            this.segment = segment;
            this.pointer = path;
        }

        /**
         * The number of entries in the subtree including this node.
         *
         * @return the number of entries
         */
        private int count() {
            int result = value != null ? 1 : 0;
            for (Entry c : children) {
                result += c.count();
            }
            return result;
        }

        /**
         * Add a child to this entry.
         *
         * @param s the path segment of the child from this entry
         * @return the new child entry
         */
        private Entry addChild(JSONPointer.Segment s) {
            final Entry c = new Entry(s, pointer.withSegment(s));
            children.add(c);
            return c;
        }

        /**
         * Find a child of this entry.
         *
         * @param s the segment of the child pointing to it from this entry
         * @return the child for {@code s}, or {@code null} if there is none
         */
        private Entry findChild(JSONPointer.Segment s) {
            for (Entry c : children) {
                // Children are searched one by one, in insertion order.
                if (s.equals(c.segment)) {
                    return c;
                }
            }
            return null;
        }

        /**
         * @return the path from the root to this entry
         */
        public JSONPointer getPointer() {
            return pointer;
        }

        /**
         * @return the value, or {@code null} if this is not an element of the map
         */
        public T getValue() {
            return value;
        }

        /**
         * Explicitly set the value of this node.
         * This node becomes an element of the map.
         *
         * @param newValue the value to map to
         * @return the value mapped to this node before the operation, or
         * {@code null}
         */
        public T setValue(T newValue) {
            final T previous = value;
            // A `null` value is refused. A node with no value that becomes valued adds one to the
            // owning map's `size`.
            value = Objects.requireNonNull(newValue);
            if (previous == null) {
                ++size;
            }
            return previous;
        }

        /**
         * Remove all descendants (children, grandchildren, etc) of this entry.
         *
         * @return the number of removed descendant entries of this entry
         */
        public int removeDescendants() {
            // Only valued descendants are counted. This entry keeps its own value.
            int removed = 0;
            for (Entry c : children) {
                removed += c.count();
            }
            children.clear();
            size -= removed;
            return removed;
        }

        /**
         * Number of children that are contained entries.
         *
         * @return number of children that are associated to a value
         */
        public int numberOfChildren() {
            // Only direct children with a value are counted; intermediate nodes without a value
            // are not.
            int result = 0;
            for (Entry c : children) {
                result += c.value != null ? 1 : 0;
            }
            return result;
        }

        @Override
        public String toString() {
            return pointer + "=" + value;
        }
    }
}
