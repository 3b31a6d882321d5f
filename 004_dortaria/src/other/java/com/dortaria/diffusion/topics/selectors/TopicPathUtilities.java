package com.dortaria.diffusion.topics.selectors;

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
}
