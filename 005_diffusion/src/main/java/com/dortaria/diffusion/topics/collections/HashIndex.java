package com.dortaria.diffusion.topics.collections;

import java.util.Arrays;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.jcip.annotations.NotThreadSafe;

/**
 * A hybrid multi-map usable for efficiently retrieving hierarchically structured data by path queries.
 * <p>Chosen keys for partitioning data are path elements ('/' separated).
 * <p>Data is located by multiple passes over query of the delimited path hierarchy.
 * <ul>
 * <li>Longest matching paths are searched for first
 * <li>If not found, lower levels are tried up to root
 * </ul>
 * <p>Uses a {@link SubstringMap} as storage for each tree level.
 */
@NotThreadSafe
class HashIndex implements Index {

    private static final SubstringMap<ValueNode> EMPTY_MAP = new SubstringMap<>();

    /**
     * Slot d holds the nodes whose path has d separators. Slots are never null; unused ones hold
     * the shared EMPTY_MAP.
     */
    private SubstringMap<ValueNode>[] byDepthByPath;

    HashIndex() {
        byDepthByPath = new SubstringMap[0];
    }

    protected HashIndex(HashIndex other) {
        byDepthByPath = Arrays.copyOf(other.byDepthByPath, other.byDepthByPath.length);
    }

    /**
     * Counts '/' characters: "a" has depth 0 and "a/b/c" has depth 2.
     */
    private static int depth(String path) {
        int d = 0;
        for (int i = path.indexOf('/'); 0 <= i; i = path.indexOf('/', i + 1)) {
            d++;
        }
        return d;
    }

    @Override
    public void put(ValueNode c) {
        put(c, depth(c.path()));
    }

    void put(ValueNode c, int depth) {
        ensureByDepthByPath(depth).put(c.path(), c);
    }

    private SubstringMap<ValueNode> ensureByDepthByPath(int depth) {
        int oldLength = byDepthByPath.length;
        if (depth >= oldLength) {
            byDepthByPath = Arrays.copyOf(byDepthByPath, depth + 1);
            // Levels skipped over get the shared placeholder, which is replaced by a fresh map
            // before anything is put at that depth.
            for (int i = oldLength; i < depth; i++) {
                setMap(i, EMPTY_MAP);
            }
        }
        else {
            SubstringMap<ValueNode> existing = getMap(depth);
            // EMPTY_MAP is shared by every instance, so it is replaced rather than written to.
            if (existing != EMPTY_MAP) {
                return existing;
            }
        }
        SubstringMap<ValueNode> newMap = new SubstringMap<>();
        setMap(depth, newMap);
        return newMap;
    }

    protected SubstringMap<ValueNode> getMap(int depth) {
        return byDepthByPath[depth];
    }

    protected void setMap(int depth, SubstringMap<ValueNode> map) {
        byDepthByPath[depth] = map;
    }

    @Override
    public void remove(ValueNode c) {
        int d = depth(c.path());
        getMap(d).remove(c.path());
    }

    public ValueNode find(String query) {
        int ql = query.length();
        // Skip leading '/'
        int s = ql > 0 && query.charAt(0) == '/' ? 1 : 0;
        // Skip trailing '/'
        int e = ql > 1 && query.charAt(ql - 1) == '/' ? ql - 1 : ql;
        int i = s;
        int d = 0;
        // Find the beginning of the last element before the end
        for (; d < byDepthByPath.length && i != e; i = indexOfSeparator(query, i + 1, e), d++) {
            // Look for the last separator between initial slash and last non-blank character
        }
        // Only as many elements as there are stored depths are counted. For "a/b/c" with three
        // depths, this gives d = 3 and i = 5. With only two depths it stops at d = 2 and i = 3, so
        // the search starts at "a/b".
        return find(query, d, s, i);
    }

    private ValueNode find(
        String query,
        int depth,
        int start,
        int lastSeparator
    ) {
        int i = lastSeparator;
        SubstringMap<ValueNode>[] bdbp = byDepthByPath;
        for (int d = depth - 1; d >= 0; d--) {
            ValueNode result = bdbp[d].getSubstring(query, start, i);
            if (result != null) {
                return result;
            }
            // Drop the last element: for "a/b/c", i goes 5, 3, 1, trying "a/b/c", then "a/b", then
            // "a". An empty or "/" query finds nothing.
            i = query.lastIndexOf('/', i - 1);
        }
        return null;
    }

    <A, T> A reduce(String query, A initial, HierarchyIndexView.Reducer<A, T> accumulator) {
        int ql = query.length();
        // Skip leading '/'
        int s = ql > 0 && query.charAt(0) == '/' ? 1 : 0;
        // Skip trailing '/'
        int e = ql > 1 && query.charAt(ql - 1) == '/' ? ql - 1 : ql;
        int i = s;
        A accumulated = initial;
        SubstringMap<ValueNode>[] bdbp = byDepthByPath;
        // The hash is extended one element at a time, so each deeper key reuses the previous
        // level's hash instead of rehashing the prefix. Each element after the first starts at its
        // separator, such as "/b" in "a/b".
        SubstringMap.Hasher hasher = SubstringMap.hasher(query);
        int hash = 0;
        for (int d = 0; d < bdbp.length && i != e; d++) {
            // Look for the next separator between initial slash and last non-blank character
            int j = indexOfSeparator(query, i + 1, e);
            hash = SubstringMap.combineStringHashes(hash, j - i, hasher.apply(query, i, j));
            i = j;
            ValueNode node = bdbp[d].getSubstring(query, s, i, hash);
            if (node != null) {
                accumulated = accumulateNode(node, accumulated, accumulator);
                if (node.children().length == 0) {
                    // No need to search deeper because ultimately this entry has no true children
                    return accumulated;
                }
            }
        }
        return accumulated;
    }

    private static <T, A> A accumulateNode(ValueNode node, A last, HierarchyIndexView.Reducer<A, T> accumulator) {
        @SuppressWarnings("unchecked")
        T value = (T) node.value();
        return accumulator.apply(last, node.path(), value);
    }

    Stream<Node> nodesAlongPath(String query) {
        int ql = query.length();
        // Skip leading '/'
        int s = ql > 0 && query.charAt(0) == '/' ? 1 : 0;
        // Skip trailing '/'
        int e = ql > 1 && query.charAt(ql - 1) == '/' ? ql - 1 : ql;
        SubstringMap<ValueNode>[] bdbp = byDepthByPath;
        SubstringMap.Hasher hasher = SubstringMap.hasher(query);

        Spliterator<Node> spliterator = new Spliterator<Node>() {

            private int d = 0;
            private int i = s;
            private int hash = 0;

            @Override
            public boolean tryAdvance(Consumer<? super Node> action) {
                while (d < bdbp.length && i != e) {
                    // Look for the next separator between initial slash and last non-blank character
                    int j = indexOfSeparator(query, i + 1, e);
                    hash = SubstringMap.combineStringHashes(hash, j - i, hasher.apply(query, i, j));
                    i = j;
                    Node node = bdbp[d].getSubstring(query, s, i, hash);
                    d++;
                    if (node != null) {
                        action.accept(node);
                        return node.children().length > 0;
                    }
                }
                return false;
            }

            @Override
            public Spliterator<Node> trySplit() {
                // No splitting means sequential use only; Long.MAX_VALUE reports an unknown size.
                return null;
            }

            @Override
            public long estimateSize() {
                return Long.MAX_VALUE;
            }

            @Override
            public int characteristics() {
                return Spliterator.ORDERED | Spliterator.NONNULL;
            }

        };

        return StreamSupport.stream(spliterator, false);
    }

    /**
     * When no separator remains, this returns e. A trailing '/' already sits at e, so both cases
     * end the element at e.
     */
    private static int indexOfSeparator(String s, int i, int e) {
        int index = s.indexOf('/', i);
        return index == -1 ? e : index;
    }

}
