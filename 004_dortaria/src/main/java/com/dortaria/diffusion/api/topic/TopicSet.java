package com.dortaria.diffusion.api.topic;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * {@link TopicSet} provides an ordered set of unique topic strings.
 * <p>
 * The supplied strings are added to the TopicSet, delimited by a ','
 * in the input strings. It is up to the clients of the TopicSet to validate
 * that the input strings contain valid topic selector patterns or topic names.
 * </p>
 *
 */
public class TopicSet extends LinkedHashSet<String> {
    private static final long serialVersionUID = 1L;

    private static final String DELIMITER = ",";

    /**
     * Create an empty TopicSet
     */
    public TopicSet() {
        // does nothing
    }

    /**
     * Create a TopicSet containing the String[]
     *
     * @param topicStrings containing topic names to add to the TopicSet
     */
    public TopicSet(String... topicStrings) {
        if (topicStrings != null) {
            for (final String string : topicStrings) {
                addTopicString(string);
            }
        }
    }

    /**
     * Create a TopicSet containing the Strings in the supplied collection
     *
     * @param topicStrings to add to the TopicSet
     */
    public TopicSet(Collection<String> topicStrings) {
        if (topicStrings != null) {
            for (final String specifier : topicStrings) {
                addTopicString(specifier);
            }
        }
    }

    /**
     * Each argument may itself hold a comma-separated list, so "a/b, c" adds "a/b" and "c". Blank
     * arguments and empty segments such as the one in "a,,b" are skipped. Duplicates are dropped
     * after trimming.
     */
    private void addTopicString(String string) {
        if (string != null && string.trim().length() != 0) {
            for (final String topic : string.split(DELIMITER)) {
                final String trimmed = topic.trim();
                if (trimmed.length() > 0) {
                    add(trimmed);
                }
            }
        }
    }

    /**
     * Validate all of the topics in this set.
     *
     * @param allowSelectors if set to true allow topic selectors in addition to topic names
     * @throws TopicInvalidException If an entry is not a valid topic name
     *                               or, when selectors are allowed, not a valid selector
     */
    public void validate(final boolean allowSelectors) throws TopicInvalidException {
        for (final String topicName : this) {
            // Names are accepted directly. When selectors are allowed, parse throws
            // TopicInvalidException for an invalid one and also caches the result.
            if (!TopicSelector.isTopicName(topicName)) {
                if (allowSelectors) {
                    TopicSelector.parse(topicName);
                } else {
                    throw new TopicInvalidException("Invalid topic name " + topicName);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Entries are joined with ',' and no spaces, in insertion order, so the output can be
        // passed back to the constructor to rebuild the same set.
        final StringBuilder sb = new StringBuilder();
        boolean delimiter = false;
        for (String topic : this) {
            if (delimiter) {
                sb.append(DELIMITER);
            } else {
                delimiter = true;
            }
            sb.append(topic);
        }
        return sb.toString();
    }
}
