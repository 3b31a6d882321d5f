/*
 * Restricts pre-order and post-order traversal of a tree of ExtendedTreeNode to the paths lying
 * between a start limit and an end limit. At each level the two limits become a half-open window
 * [s, e) over the node's children, found by binary search on child paths, so each children array
 * must be sorted by getPath() in String order. Only the first child in the window keeps the start
 * limit and only the last keeps the end limit. The children in between are walked with the plain
 * visitor and no limits. Each boundary child receives the narrowed range through visitDescendants,
 * so it can apply the range to its own children.
 */
package com.dortaria.diffusion.topics.tree;

import java.util.function.IntPredicate;

import net.jcip.annotations.Immutable;

/**
 * Class for representing a range of the tree. This class is immutable.
 * Whether the start and end limits are inclusive depends on the method used
 * to set them.
 */
@Immutable
public class TreeRange {

    /**
     * Start sentinel: the window begins at the first child. withUnconstrainedEnd compares against
     * it by reference, so it must stay a single shared instance.
     */
    private static final Limit UNCONSTRAINED_START = new UnconstrainedLimit() {
        @Override public int offset(ExtendedTreeNode<?>[] children) {
            return 0;
        }
    };

    /**
     * End sentinel: the window ends after the last child, so an empty children array gives the
     * window [0, 0) and nothing is visited.
     */
    private static final Limit UNCONSTRAINED_END = new UnconstrainedLimit() {
        @Override public int offset(ExtendedTreeNode<?>[] children) {
            return children.length;
        }
    };

    /**
     * Tree range that visits entire tree.
     */
    public static final TreeRange TREE = new UnconstrainedTreeRange();

    private final Limit start;
    private final Limit end;

    /**
     * The limits are never null: TREE passes both sentinels, and every derived range copies one
     * limit from an existing range.
     */
    protected TreeRange(Limit start, Limit end) {
        this.start = start;
        this.end = end;
    }

    // ---------------------------------------------------------------------- //
    // CONSTRUCTION METHODS
    // ---------------------------------------------------------------------- //

    public final TreeRange from(String path) {
        // Replaces only the start limit, so calls can be chained: TREE.from("a").before("c") keeps
        // both limits, and toString gives "[a,c)".
        return new TreeRange(new LimitImpl(path, LimitType.FROM), end);
    }

    /**
     * The exact node at path is excluded by contains and includes, but its descendants sort after
     * it and are included.
     */
    public final TreeRange after(String path) {
        return new TreeRange(new LimitImpl(path, LimitType.AFTER), end);
    }

    /**
     * Inclusive end: the node at path is included, but its descendants sort after it and fall
     * outside.
     */
    public final TreeRange until(String path) {
        return new TreeRange(
            start,
            new LimitImpl(path, LimitType.UNTIL));
    }

    /**
     * Exclusive end. Because the limit node's descendants sort after it, they are excluded too.
     */
    public final TreeRange before(String path) {
        return new TreeRange(
            start,
            new LimitImpl(path, LimitType.BEFORE));
    }

    /**
     * Offsets are computed on the limits' first path elements, so this is for the children of a
     * root, whose paths have a single element.
     */
    public <T extends ExtendedTreeNode<T>> void visitRootDescendants(
            ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
            T[] children,
            int level) {
        visitDescendants(
            visitor,
            level,
            children,
            start.offset(children),
            end.offset(children));
    }

    public <T extends ExtendedTreeNode<T>> void reverseVisitRootDescendants(
            ExtendedTreeRoot.ReverseTreeRangeVisitor<T> visitor,
            T[] children,
            int level) {
        reverseVisitDescendants(
            visitor,
            level,
            children,
            start.offset(children),
            end.offset(children));
    }

    /**
     * path is the parent's path. Each limit is matched at the element that follows this prefix in
     * the children's paths.
     */
    public <T extends ExtendedTreeNode<T>> void visitNodeDescendants(
            ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
            String path,
            T[] children,
            int level) {
        visitDescendants(
            visitor,
            level,
            children,
            start.offset(path, children),
            end.offset(path, children));
    }

    public <T extends ExtendedTreeNode<T>> void reverseVisitNodeDescendants(
            ExtendedTreeRoot.ReverseTreeRangeVisitor<T> visitor,
            String path,
            T[] children,
            int level) {
        reverseVisitDescendants(
            visitor,
            level,
            children,
            start.offset(path, children),
            end.offset(path, children));
    }

    // ---------------------------------------------------------------------- //
    // VISITOR METHODS
    // ---------------------------------------------------------------------- //

    private <T extends ExtendedTreeNode<T>> void visitDescendants(
            ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
            int level,
            T[] children,
            int s,
            int e) {
        int childLevel = level + 1;

        // Case [s, s+1): one child sits at both boundaries, so it receives this range unchanged.
        // When s >= e, for example a start that lies after the end, no child is visited.
        if (s == e - 1) {
            // A single child carries both limits.
            visitDescendant(children[s], visitor, childLevel, this);
        } else if (s < e) {
            // We are pre-order so call visitor on start node and recurse.
            visitDescendant(children[s], visitor, childLevel, withUnconstrainedEnd());

            // Visit any unconstrained children in between.
            visitDescendantsUnconstrained(children, s + 1, e - 1, visitor, childLevel);

            // We are pre-order so call visitor on end node and recurse.
            visitDescendant(children[e - 1], visitor, childLevel, withUnconstrainedStart());
        }
    }

    /**
     * Children in the middle lie strictly between the limits, so the range is dropped and the
     * two-argument visit, which TreeRangeVisitor defaults to TREE, is used.
     */
    private static <T extends ExtendedTreeNode<T>> void visitDescendantsUnconstrained(
            T[] children,
            int s,
            int e,
            TreeRoot.TreeVisitor<T> visitor,
            int childLevel) {
        for (int i = s; i < e; i++) {
            visitDescendantUnconstrained(children[i], visitor, childLevel);
        }
    }

    /**
     * The subtree is skipped when visit returns false.
     */
    private static <T extends ExtendedTreeNode<T>> void visitDescendantUnconstrained(
            T node,
            TreeRoot.TreeVisitor<T> visitor,
            int level) {
        if (visitor.visit(node, level)) {
            node.visitDescendants(visitor, level);
        }
    }

    /**
     * Passing range to the node's visitDescendants is what carries the limit down to the next
     * level.
     */
    private static <T extends ExtendedTreeNode<T>> void visitDescendant(
            T node,
            ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
            int level,
            TreeRange range) {
        if (visitor.visit(node, level, range)) {
            node.visitDescendants(visitor, level, range);
        }
    }

    /**
     * Mirror of visitDescendants: the children are taken from the last to the first, so post-order
     * callbacks arrive in descending path order.
     */
    private <T extends ExtendedTreeNode<T>> void reverseVisitDescendants(
            ExtendedTreeRoot.ReverseTreeRangeVisitor<T> visitor,
            int level,
            T[] children,
            int s,
            int e) {
        int childLevel = level + 1;

        if (s == e - 1) {
            // A single child carries both limits.
            reverseVisitDescendant(children[s], visitor, childLevel, this);
        } else if (s < e) {
            // Visit children in reverse order, starting with the end node.
            reverseVisitDescendant(children[e - 1], visitor, childLevel, withUnconstrainedStart());

            // Visit any unconstrained children in between.
            reverseVisitDescendantsUnconstrained(children, e - 1, s + 1, visitor, childLevel);

            // Visit the start node last.
            reverseVisitDescendant(children[s], visitor, childLevel, withUnconstrainedEnd());
        }
    }

    /**
     * The bounds arrive as (e, s) and are exclusive of both boundary children. For the outer
     * window [1, 5), the call passes 4 and 2, so i runs over 3 and then 2.
     */
    private static <T extends ExtendedTreeNode<T>> void reverseVisitDescendantsUnconstrained(
            T[] children,
            int e,
            int s,
            ExtendedTreeRoot.ReverseTreeVisitor<T> visitor,
            int childLevel) {
        for (int i = e - 1; i >= s; i--) {
            reverseVisitDescendantUnconstrained(children[i], visitor, childLevel);
        }
    }

    private static <T extends ExtendedTreeNode<T>> void reverseVisitDescendantUnconstrained(
            T node,
            ExtendedTreeRoot.ReverseTreeVisitor<T> visitor,
            int level) {
        if (visitor.visit(node, level)) {
            node.reverseVisitDescendants(visitor, level);
        }
        // postOrder is called even when visit returned false. Only the descent into the children
        // is skipped.
        visitor.postOrder(node, level);
    }

    private static <T extends ExtendedTreeNode<T>> void reverseVisitDescendant(
            T node,
            ExtendedTreeRoot.ReverseTreeRangeVisitor<T> visitor,
            int level,
            TreeRange range) {
        if (visitor.visit(node, level, range)) {
            node.reverseVisitDescendants(visitor, level, range);
        }
        visitor.postOrder(node, level, range);
    }

    /**
     * Tests the node's own path against both limits using element-wise comparePaths, whereas
     * window offsets use String.compareTo on each child path.
     */
    public <T extends ExtendedTreeNode<T>> boolean contains(T node) {
        String path = node.getPath();
        return start.includes(path) && end.includes(path);
    }

    /**
     * Returns the shared TREE when the end is already unconstrained, so the subtree gets
     * UnconstrainedTreeRange's plain loop.
     */
    private TreeRange withUnconstrainedStart() {
        return end == UNCONSTRAINED_END
            ? TREE
            : new TreeRange(UNCONSTRAINED_START, end);
    }

    private TreeRange withUnconstrainedEnd() {
        return start == UNCONSTRAINED_START
            ? TREE
            : new TreeRange(start, UNCONSTRAINED_END);
    }

    @Override
    public final String toString() {
        return start + "," + end;
    }

    /**
     * Each type sets what a binary-search hit returns. preciseMatchOffset applies when the limit
     * path ends at the children's depth, and prefixMatchOffset applies when the limit lies deeper
     * inside that child. An offset of 1 keeps the matched child in an end window. includes
     * receives comparePaths(limitPath, path).
     */
    private enum LimitType {
        FROM(0, 0, "[", "", cmp -> cmp <= 0),
        AFTER(0, 0, "(", "", cmp -> cmp < 0),
        /**
         * An exact match or an ancestor match both return mid+1, so the child that contains the
         * limit is visited.
         */
        UNTIL(1, 1, "", "]", cmp -> cmp >= 0),
        /**
         * An exact match returns mid, which excludes the limit node and its subtree. An ancestor
         * match returns mid+1, because part of that subtree sorts before the limit.
         */
        BEFORE(0, 1, "", ")", cmp -> cmp > 0);

        private final int preciseMatchOffset;
        private final int prefixMatchOffset;
        private final String descriptionPrefix;
        private final String descriptionSuffix;
        private final IntPredicate includes;

        LimitType(
                int preciseMatchOffset,
                int prefixMatchOffset,
                String descriptionPrefix,
                String descriptionSuffix,
                IntPredicate includes) {
            this.preciseMatchOffset = preciseMatchOffset;
            this.prefixMatchOffset = prefixMatchOffset;
            this.descriptionPrefix = descriptionPrefix;
            this.descriptionSuffix = descriptionSuffix;
            this.includes = includes;
        }

        String describe(String limitPath) {
            return descriptionPrefix + limitPath + descriptionSuffix;
        }

    }

    private interface Limit {

        int offset(ExtendedTreeNode<?>[] children);

        int offset(String path, ExtendedTreeNode<?>[] children);

        boolean includes(String path);

    }

    /**
     * Subclasses supply only the child-independent offset. Parent paths are ignored and every path
     * is included.
     */
    private abstract static class UnconstrainedLimit implements Limit {

        @Override
        public int offset(String path, ExtendedTreeNode<?>[] children) {
            return offset(children);
        }

        @Override
        public boolean includes(String path) {
            return true;
        }

        @Override
        public String toString() {
            return "\u221E";
        }
    }

    private static final class LimitImpl implements Limit {

        private final String limitPath;
        private final LimitType type;

        /* package */ LimitImpl(String pivot, LimitType type) {
            // The pivot passes through TopicPathUtilities.canonicalisePath before any matching.
            // The stored form is what toString and comparePaths see.
            this.limitPath = TopicPathUtilities.canonicalisePath(pivot);
            this.type = type;
        }

        @Override
        public int offset(String path, ExtendedTreeNode<?>[] children) {
            // Skips past the parent path and its separator. For the parent "b" the search starts
            // at index 2, so the limit "b/x/z" yields the prefix "b/x", which can match a child
            // path such as "b/x".
            return offset(children, path.length() + 1);
        }

        @Override
        public int offset(ExtendedTreeNode<?>[] children) {
            return offset(children, 0);
        }

        @Override
        public boolean includes(String path) {
            return type.includes.test(ServerTopicPathUtilities.comparePaths(limitPath, path));
        }

        /**
         * Example with the root children a, b, c, d and from("b/x").until("c"). For the start,
         * "b/x" has a '/' at index 1, so "b" is searched with offset 0, which gives 1. For the
         * end, "c" has no separator, so it is searched precisely and its hit at 2 with offset 1
         * gives 3. The window [1, 3) is b and c.
         */
        private int offset(ExtendedTreeNode<?>[] children, int parentSeparator) {
            int s = limitPath.indexOf('/', parentSeparator);
            if (s == -1) {
                return binarySearch(children, limitPath, type.preciseMatchOffset);
            } else {
                return binarySearch(children, limitPath.substring(0, s), type.prefixMatchOffset);
            }
        }

        @Override
        public String toString() {
            return type.describe(limitPath);
        }

        /**
         * On a hit, the match index plus the type's offset is returned.
         */
        private static int binarySearch(ExtendedTreeNode<?>[] nodes, String path, int matchOffset) {
            int low = 0;
            int high = nodes.length - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                int cmp = nodes[mid].getPath().compareTo(path);

                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid + matchOffset; // key found
            }
            // On a miss, low is the insertion point: the index of the first child whose path sorts
            // after the key. It serves as an inclusive start and as an exclusive end.
            return low;  // key not found.
        }

    }

    /**
     * Type of the shared TREE range. It has no limits to place, so descent needs no window
     * arithmetic.
     */
    private static final class UnconstrainedTreeRange extends TreeRange {

        /* package */ UnconstrainedTreeRange() {
            super(UNCONSTRAINED_START, UNCONSTRAINED_END);
        }

        /**
         * Every child is visited with the two-argument visitor. Reverse visits are not overridden
         * and use the inherited path, where the sentinel offsets give [0, length).
         */
        @Override
        public <T extends ExtendedTreeNode<T>> void visitRootDescendants(
                ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
                T[] children,
                int level) {
            visitDescendants(visitor, children, level);
        }

        @Override
        public <T extends ExtendedTreeNode<T>> void visitNodeDescendants(
                ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
                String path,
                T[] children,
                int level) {
            visitDescendants(visitor, children, level);
        }

        private static <T extends ExtendedTreeNode<T>> void visitDescendants(
                ExtendedTreeRoot.TreeRangeVisitor<T> visitor,
                T[] children,
                int level) {
            for (T child : children) {
                visitDescendantUnconstrained(child, visitor, level + 1);
            }
        }

        @Override
        public <T extends ExtendedTreeNode<T>> boolean contains(T node) {
            return true;
        }
    }

}
