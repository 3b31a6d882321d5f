package com.dortaria.diffusion.topics.tree;

import java.util.regex.Pattern;

/**
 * Utility class for handling topic paths.
 */
public final class TopicPathUtilities {

    private TopicPathUtilities() {
        // Empty implementation
    }

    /**
     * The character used to separate topic path parts in a fully-qualified
     * topic path.
     */
    public static final char PATH_SEPARATOR = '/';

    /**
     * The path separator as a string.
     */
    public static final String PATH_SEPARATOR_STRING = Character.toString(PATH_SEPARATOR);

    private static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile(Character.toString(PATH_SEPARATOR));

    /**
     * Given a topic path, remove any prefixed or trailing path separator
     * characters.
     * 
     * @param topicPath
     *            a topic path.
     * @return the canonicalised form of the topic path.
     */
    public static String canonicalisePath(final String topicPath) {
        final int l = topicPath.length();
        // Strips at most one separator at each end, so "//a//" gives "/a/".
        final int s = (l > 0) && (topicPath.charAt(0) == PATH_SEPARATOR) ? 1 : 0;
        // Requiring l > 1 stops "/" being stripped twice; "/" gives "".
        final int e = (l > 1) && (topicPath.charAt(l - 1) == PATH_SEPARATOR) ? 1 : 0;
        return topicPath.substring(s, l - e);
    }

    /**
     * @param topicPath
     *            a topic path.
     * @return <code>true</code> if the <tt>topicPath</tt> is valid.
     */
    public static boolean isValidPath(final String topicPath) {
        return !topicPath.isEmpty()
            && (topicPath.charAt(0) != PATH_SEPARATOR)
            && (topicPath.charAt(topicPath.length() - 1) != PATH_SEPARATOR)
            && !topicPath.contains("//"); //$NON-NLS-1$
    }

    /**
     * Splits a topic path into its component parts, for example:
     * 
     * <pre>
     * a/b/c -&gt; [ a, b, c]
     * </pre>
     * 
     * @param topicPath
     *            the fully qualified topic path
     * @return the component parts of the topic path.
     */
    public static String[] splitPath(String topicPath) {
        // The limit of -1 keeps empty parts: "a//b/" gives [a, "", b, ""] and "" gives [""].
        return PATH_SEPARATOR_PATTERN.split(topicPath, -1);
    }

    /**
     * @param path1
     *            a topic path
     * @param path2
     *            another topic path
     * @return <code>true</code> if {@literal path1} is a parent of
     *         {@literal path2}, <code>false</code> if not.
     */
    public static boolean isParentOf(final String path1, final String path2) {
        final int l1 = path1.length();
        final int l2 = path2.length();
        // The length test guards charAt. The separator test stops "a/b" counting as a parent of
        // "a/bc", while "a" is a parent of "a/b/c".
        return (l1 < l2) && (path2.charAt(l1) == PATH_SEPARATOR) && path2.startsWith(path1);
    }

    /**
     * @param path a topic path
     * @param prefix another topic path
     * @return <code>true</code> if {@literal path} starts with the characters of {@literal prefix}
     */
    public static boolean startsWith(final String path, final String prefix) {
        return path.startsWith(prefix);
    }

    /**
     * Counts the parts of a topic path, for example 2 for <code>a/b</code> and 0 for the empty
     * path.
     *
     * @param topicPath a topic path
     * @return the number of parts
     */
    public static int countParts(final String topicPath) {
        return countParts(topicPath, 0);
    }

    /**
     * Counts the parts of a topic path from an index on.
     *
     * @param topicPath a topic path
     * @param from the index of the first character to count from
     * @return the number of parts, 0 if nothing follows {@literal from}
     */
    public static int countParts(final String topicPath, final int from) {
        if (from >= topicPath.length()) {
            return 0;
        }
        int parts = 1;
        for (int i = topicPath.indexOf(PATH_SEPARATOR, from); i >= 0; i = topicPath.indexOf(PATH_SEPARATOR, i + 1)) {
            parts++;
        }
        return parts;
    }
}
