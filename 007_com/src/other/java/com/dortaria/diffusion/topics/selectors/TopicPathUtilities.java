package com.dortaria.diffusion.topics.selectors;

/**
 * Static utility methods for working with topic path string objects.
 *
 */
public final class TopicPathUtilities {

    public static final char PATH_SEPARATOR = '/';

    private TopicPathUtilities() {
    }

    /**
     * Trim leading or trailing slashes from topic path strings that occur
     * <em>before empty topic segments have been checked for</em> (empty
     * topic segments are not valid)
     * @param topicPath Topic path of interest
     * @return  A valid path that has no leading or trailing slashes
     */
    public static String canonicalisePath(String topicPath) {
        final int l = topicPath.length();
        // Only one leading and one trailing separator are removed, so "//a" becomes "/a". The "l >
        // 1" test stops a lone "/" from being stripped twice: it gives "", and "/a/" gives "a".
        final int s = l > 0 && topicPath.charAt(0) == PATH_SEPARATOR
            ? 1
            : 0;
        final int e = l > 1 &&
            topicPath.charAt(l - 1) == PATH_SEPARATOR ? 1 : 0;

        return topicPath.substring(s, l - e);
    }

    /**
     * Determines if a topic path is valid.  Valid in this case means
     * that:
     * <ul>
     *     <li>it is not an empty string</li>
     *     <li>it does not start or end with a '/'</li>
     *     <li>it does not contain cases with an empty topic segment
     *     (two or more adjacent path separators: '//')</li>
     * </ul>
     */
    public static boolean isValidPath(String topicPath) {
        // The emptiness test comes first so that charAt(0) is never reached on an empty string.
        return
            !topicPath.isEmpty() &&
                topicPath.charAt(0) != PATH_SEPARATOR &&
                topicPath.charAt(topicPath.length() - 1) != PATH_SEPARATOR &&
                !topicPath.contains(PATH_SEPARATOR + "" + PATH_SEPARATOR);
    }

    /**
     * @param   path1  A valid topic path
     * @param   path2  A valid topic path
     * @return {@code true} if and only if {@code path1} is a parent
     *          of {@code path2}
     */
    public static boolean isParentOf(String path1, String path2) {
        final int l1 = path1.length();
        final int l2 = path2.length();

        // The length test guards charAt. The separator test stops "a/b" matching "a/bc". Any
        // ancestor counts, so "a" is a parent of "a/b/c".
        return l1 < l2 &&
            path2.charAt(l1) == PATH_SEPARATOR &&
            path2.startsWith(path1);
    }
}
