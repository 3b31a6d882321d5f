package com.dortaria.diffusion.topics.tree;

/**
 * Topic path utilities that relate to tree structure.
 */
public final class ServerTopicPathUtilities {

    private ServerTopicPathUtilities() {
        // Cannot instantiate
    }

    /**
     * Predicate for whether one path is a parent of another. This predicate is
     * satisfied if path1 refers to a (strict) ancestor of path2 in a rooted
     * tree.
     *
     * <p>Paths are assumed to be valid and are not validated or trimmed. The
     * empty path is a parent of every non-empty path.
     *
     * @param path1 the parent path (candidate)
     * @param path2 the child path
     *
     * @return {@code true} if {@code path1} is a parent of {@code path2}
     * @throws NullPointerException if either {@code path1} or
     * {@code path2} are {@code null}.
     *
     * @see #isEqualToOrParentOf(String, String)
     * @see #isRelated(String, String)
     */
    public static boolean isParentOf(String path1, String path2) {
        int l1 = path1.length();
        int l2 = path2.length();
        // The length test comes first because equal paths are never strict parents, and it keeps
        // charAt(l1) in the helper within bounds. For example, "a" against "a/b" is true, while
        // "a" against "ab" fails on charAt(1) == 'b'. The empty path is a parent of any non-empty
        // path.
        return l1 < l2 && isShorterPathParentOf(path1, l1, path2);
    }

    /**
     * Private helper for predicates that work with a shorter and a longer
     * path. E.g., can be used for both {@code a} and {@code a/b}.
     *
     * @param shorterPath the shorter of the two paths
     * @param shorterPathLength the length of the shorter path
     * @param longerPath the longer of the two paths
     * @return {@code true} if {@code shorterPath} and {@code longerPath} are
     * related by a parent-child relationship
     */
    private static boolean isShorterPathParentOf(String shorterPath, int shorterPathLength, String longerPath) {
        // Test whether shorterPath is a prefix of longerPath followed by a '/'
        return shorterPath.isEmpty() || longerPath.charAt(shorterPathLength) == '/' && TopicPathUtilities.startsWith(longerPath, shorterPath);
    }

    /**
     * Predicate for whether one path is a parent of another or equal.
     *
     * <p>Paths are assumed to valid and are not validated or trimmed.
     *
     * @param path1 the parent path (candidate)
     * @param path2 the child path
     * @return {@code true} if {@code path1} is a parent of {@code path2},
     * or {@code path1} is equal to {@code path2}.
     *
     * @throws NullPointerException if either {@code path1} or
     * {@code path2} are {@code null}.
     * @see #isParentOf(String, String)
     * @see #isRelated(String, String)
     */
    public static boolean isEqualToOrParentOf(String path1, String path2) {
        // Equality is tested separately because isParentOf rejects equal lengths, so two empty
        // paths count as equal-or-parent.
        return path1.equals(path2) || isParentOf(path1, path2);
    }

    /**
     * Predicate for whether two paths are related. Predicate is {@code true}
     * if either equal, or related via a parent-child relationship.
     *
     * <p>Paths are assumed to valid and are not validated or trimmed.
     *
     * @param path1 first path (candidate)
     * @param path2 sub-path (candidate)
     * @return {@code true} if {@code path1} is a parent of {@code path2},
     * or vice versa, or if equal
     *
     * @throws NullPointerException if either {@code path1} or {@code path2}
     * are {@code null}.
     *
     * @see #isParentOf(String, String)
     * @see #isEqualToOrParentOf(String, String)
     */
    public static boolean isRelated(String path1, String path2) {
        // Only the shorter path can be a parent of the longer one
        int l1 = path1.length();
        int l2 = path2.length();
        // The shorter path is always passed first, so the charAt index used by the helper is
        // within bounds.
        if (l1 < l2) {
            return isShorterPathParentOf(path1, l1, path2);
        } else if (l2 < l1) {
            return isShorterPathParentOf(path2, l2, path1);
        } else {
            // Paths of equal length can only be related by being identical.
            return path1.equals(path2);
        }
    }

    /**
     * Compare two node paths. Paths are compared element by element; if all
     * elements of the shorter path equal those of the longer path, the
     * shorter path orders first.
     *
     * <p>Paths are assumed to be valid and are not validated or trimmed.
     *
     * @param path1 first path
     * @param path2 second path
     * @return comparison result
     * @throws NullPointerException if either {@code path1} or {@code path2}
     * are {@code null}.
     */
    public static int comparePaths(String path1, String path2) {
        // These start at -1 so that the first element begins at offset 0.
        int s1 = -1;
        int s2 = -1;

        // Run through the two paths
        do {
            int o1 = s1 + 1;
            int o2 = s2 + 1;

            s1 = path1.indexOf('/', o1);
            s2 = path2.indexOf('/', o2);

            String part1 = s1 == -1 ? path1.substring(o1) : path1.substring(o1, s1);
            String part2 = s2 == -1 ? path2.substring(o2) : path2.substring(o2, s2);

            // Elements are compared one by one, so the separator takes no part in the order. For
            // example, "a/b" sorts before "a-c" here, even though "a/b".compareTo("a-c") is
            // positive because '/' follows '-'.
            int cmp = part1.compareTo(part2);
            if (cmp != 0) {
                return cmp;
            }
            if (s1 == -1) {
                // path1 has no more elements: equal, or a parent of path2
                return s2 == -1 ? 0 : -1;
            }
            // Continue while both paths have more elements
        } while (s2 != -1);

        // path2 is a parent of path1
        return 1;
    }

    /**
     * Find the end of the prefix of a path comprising a given number of
     * elements.
     *
     * @param path the path to inspect
     * @param parts the path elements before the tail
     * @return the index of the end of the prefix of {@code path} comprising
     * {@code parts} path elements, or the length of {@code path} if it has no
     * more than {@code parts} elements
     *
     * @throws NullPointerException if {@code path} is {@code null}
     */
    public static int prefixEnd(String path, int parts) {

        // Edge case
        if (parts <= 0) {
            // For any parts value of zero or less, prefix returns the empty string.
            return 0;
        }

        int count = parts;

        // The prefix ends at the separator following the last wanted element
        for (int i = 0; i < path.length(); i++) {

            // Only separators decrement count. For prefixEnd("a/b/c", 2), count drops to 1 at
            // index 1 and to 0 at index 3, giving 3 and the prefix "a/b".
            if (path.charAt(i) == '/' && --count == 0) {
                return i;
            }
        }

        // With fewer separators than parts, the whole path is the prefix; for example, parts 5 on
        // "a/b/c" gives 5.
        return path.length();
    }

    /**
     * Get a prefix of a path comprising a given number of elements.
     *
     * @param path the path to inspect
     * @param parts the path elements to return
     * @return the prefix of {@code path} consisting of {@code parts} path
     * elements
     *
     * @throws NullPointerException if {@code path} is {@code null}
     */
    public static String prefix(String path, int parts) {
        return path.substring(0, prefixEnd(path, parts));
    }

}
