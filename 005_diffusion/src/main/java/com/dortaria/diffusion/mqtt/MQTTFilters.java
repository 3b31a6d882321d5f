package com.dortaria.diffusion.mqtt;

import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * MQTT filter utilities.
 * <P>
 * <I>Note</I> - Not intended to be part of the API.
 * Implementation may change.
 */
public final class MQTTFilters {
    /**
     * Returned wherever a filter can never name a valid topic, so the caller gets a selector that
     * selects nothing rather than an exception.
     */
    private static final String MATCHES_NOTHING = "*^\\b$";
    /**
     * Any match makes a name invalid: a wildcard anywhere, an empty level, or a leading or
     * trailing slash. For example "a/+/b", "a//b" and "/a" fail, and "a/b" passes.
     */
    private static final Pattern INVALID_TOPIC_NAME_RE = Pattern.compile("([#+]|//|^/|/$)");

    private MQTTFilters() {
        // Not instantiable
    }

    /**
     * Converts a topic subscription filter into an equivalent selector to
     * perform topic filtering on incoming packets.
     * 
     * @param filter the topic subscription filter to convert
     * @return a selector that matches the same topics as the filter
     * @throws MQTTTopicFilterInvalidException if the filter contains invalid
     *         characters or wildcards.
     * @throws MQTTSharedSubscriptionsUnsupportedException if the filter is a
     *         shared subscription, which is currently unsupported
     */
    public static String filterToSelector(String filter) throws MQTTTopicFilterInvalidException,
                    MQTTSharedSubscriptionsUnsupportedException {
        // Shared subscriptions are refused before any wildcard checks run.
        if (filter.startsWith("$share/")) {
            throw new MQTTSharedSubscriptionsUnsupportedException();
        }

        final int hash = filter.indexOf('#');
        if (hash >= 0) {
            final int length = filter.length();
            // A bare "#" has no slash before it, so the checks below would fail on it.
            if (length == 1) {
                return "?[^$].*//";    // multi-level wildcard without preceding slash.
            }
            // Look for hash wildcard.
            if (hash != length - 1) {
                throw new MQTTTopicFilterInvalidException("Wildcard (#) not last character");
            }
            // hash is at least 1 here because the length is over 1 and '#' is last, so charAt(hash
            // - 1) is in range.
            if (filter.charAt(hash - 1) != '/') {
                throw new MQTTTopicFilterInvalidException("Wildcard (#) does not follow /");
            }
            // Strips the trailing "/#". For example, "a/b/#" is processed as "a/b" with the
            // multi-level flag set.
            return filterToSelector(filter.substring(0, length - 2), true);
        }
        return filterToSelector(filter, false);
    }

    private static String filterToSelector(final String filter, boolean multilevelWildcard)
                    throws MQTTTopicFilterInvalidException {
        final int plus = filter.indexOf('+');
        if (plus < 0) {
            // An empty level can never match. "/#" reaches here as "", and "a//b" contains "//".
            if (filter.isEmpty() || filter.startsWith("/") || filter.endsWith("/") || filter.contains("//")) {    // Special cases
                return MATCHES_NOTHING;
            }
            // Without wildcards, "a/b" becomes the path selector ">a/b". With '#' it needs the
            // regex form "?a/b//", so each level is quoted.
            return multilevelWildcard ? "?" + processParts(filter) + "//" : '>' + filter;
        }

        CharSequence translatedParts;
        if (plus == 0 && filter.length() == 1) {
            translatedParts = "[^$].*";    // single-level wildcard at start of filter (special case).
        } else {
            translatedParts = processParts(filter);
            // null means some level was empty; it is returned in place of an exception.
            if (translatedParts == null) {
                return MATCHES_NOTHING;
            }
        }
        return multilevelWildcard ? "?" + translatedParts + "//" : "?" + translatedParts;
    }

    private static CharSequence processParts(String filter) throws MQTTTopicFilterInvalidException {
        // Arrays.stream is sequential, so the null-returning combiner is never called. A null from
        // any level propagates through rejoinParts.
        return Arrays.<String> stream(filter.split("/", -1))
                        .<String> map(LambdaCheckedExceptionWorkarounds.rethrowFunction(p -> {
                            if (p.isEmpty()) {
                                return null;
                            } else if ("+".equals(p)) {
                                return ".*";    // single-level wildcard
                            } else if (p.indexOf('+') >= 0) {
                                throw new MQTTTopicFilterInvalidException(
                                        "Wildcard (+) must occupy entire level of a filter");
                            }
                            return quoteIfNecessary(p);
                        }))
                        .reduce(new StringBuilder(), MQTTFilters::rejoinParts, (ignoreSB, ignoreS) -> null);
    }

    /**
     * Once a null is seen, every later step returns null too, so one empty level cancels the whole
     * filter.
     */
    private static StringBuilder rejoinParts(StringBuilder sb, String p) {
        if (sb == null || p == null) {
            return null;    // Invalid filter, cancelled.
        }

        if (sb.length() > 0) {
            sb.append('/');
        } else if (".*".equals(p)) {
            // Special case: '+/foo' will change into '[^$].*/foo', which means no
            // subtopics beginning with '$' will match, admitting '$' only after
            // the first character.
            return sb.append("[^$].*");
        }
        return sb.append(p);
    }

    private static String quoteIfNecessary(String s) {
        return TopicSelectorParser.containsRegexMetaCharacters(s) ? Pattern.quote(s) : s;
    }

    /**
     * Check that a topic name is valid.
     * <P>Publishing to a topic name with wildcards is illegal - "The Topic
     * Name in the PUBLISH packet MUST NOT contain wildcard characters"
     * so any use of the special MQTT MultiLevel and SingleLevel
     * wildcards in the Topic Name must be rejected.
     * <P>Also topic names with leading or trailing slashes, or with an embedded
     * double slash are rejected.
     *
     * @param topicName the name to be validated
     * @return {@code true} iff the topic name is valid for MQTT
     */
    public static boolean isValidTopicName(String topicName) {
        // find() looks anywhere in the name, so a single '+' or '#' at any position rejects it.
        return !INVALID_TOPIC_NAME_RE.matcher(topicName).find();
    }
}
