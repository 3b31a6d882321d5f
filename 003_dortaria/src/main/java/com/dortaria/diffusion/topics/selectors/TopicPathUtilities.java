package com.dortaria.diffusion.topics.selectors;

import java.util.regex.Pattern;

/**
 * Utility methods useful when parsing and manipulating topic paths, canonical paths and selectors
 * specifying topic paths.
 *
 */
public final class TopicPathUtilities {

    /**
     * The character used to separate path levels.
     */
    public static final char PATH_SEPARATOR = '/';

    private static final Pattern PATH_SEPARATOR_PATTERN =
        Pattern.compile(Character.toString(PATH_SEPARATOR));

    private TopicPathUtilities() {}

    /**
     * Path are looser than canonical paths, as such two paths can correspond to the same
     * canonical path (e.g. {@code "a"} and {@code "/a/"}).
     *
     * <p>Only the canonical path is enforced as unique by a given implementation
     * of a topic tree. A canonical isn't necessarily suitable for end-users.
     *
     * @param topicPath The topic path
     * @return Canonical form of the path, with one leading and one trailing separator removed,
     *         for example "a/b/c" stays "a/b/c" and "/a/b/" becomes "a/b", never {@code null}
     */
    public static String canonicalisePath(String topicPath) {
        final int l = topicPath.length();
        // At most one leading and one trailing separator are stripped. The l > 1 condition keeps
        // "/" from being stripped twice, which would make substring(1, 0) throw. For example, "/"
        // and "//" give "", and "///a//" gives "//a/".
        final int s = l > 0 && topicPath.charAt(0) == '/' ? 1 : 0;
        final int e = l > 1 && topicPath.charAt(l - 1) == '/' ? 1 : 0;
        return topicPath.substring(s, l - e);
    }

    /**
     * Access to {@link Pattern#split} with the topic path separator ({@code "/"}).
     *
     * @param topicPath The path to split
     * @return The path parts
     */
    public static String[] splitPath(final String topicPath) {
        // A limit of -1 keeps trailing empty parts. "a/b/" gives ["a", "b", ""], and "" gives one
        // empty part.
        return PATH_SEPARATOR_PATTERN.split(topicPath, -1);
    }
}
