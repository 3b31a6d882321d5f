package com.dortaria.diffusion.api.topic;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * An insertion-ordered set of names or selectors. An entry that repeats after trimming is stored
 * once.
 */
public class TopicSet extends LinkedHashSet<String> {

    private static final long serialVersionUID = 1L;
    private static final String DELIMITER = ",";

    public TopicSet() {
    }

    /**
     * Create and initialise a new TopicSet.
     *
     * @param topicStrings topic specifiers, each possibly comma separated
     */
    public TopicSet(String... topicStrings) {
        // A null array is ignored, and so are null or blank elements.
        if (topicStrings != null)
            for (String string : topicStrings)
                addTopicString(string);
    }

    /**
     * Create and initialise a new TopicSet.
     *
     * @param topicStrings topic specifiers, each possibly comma separated
     */
    public TopicSet(Collection<String> topicStrings) {
        if (topicStrings != null)
            for (String specifier : topicStrings)
                addTopicString(specifier);
    }

    /**
     * Add the topic names in a possible comma delimited String to this set of topics.
     *
     * @param string
     */
    private void addTopicString(String string) {
        if (string == null) return;
        if (string.trim().length() == 0)
            return;

        // Each piece is trimmed before it is added, so "a, b" and "a,b" give the same two entries.
        for (String topic : string.split(DELIMITER)) {
            if (topic.trim().length() > 0)
                add(topic.trim());
        }
    }

    /**
     * Throws a {@link TopicInvalidException} if one or more of the {@link TopicSelector}s
     * or {@link Topic} names in the set are not syntactically allowed.
     *
     * @param allowSelectors if false then all entries in the set must be fully specified names.
     * @throws TopicInvalidException if a topic name or selector is invalid.
     */
    public void validate(boolean allowSelectors) throws TopicInvalidException {

        // An empty set passes. Parsing a selector here also places it in TopicSelector's cache,
        // and any failure is reported without its cause.
        for (String topicName : this) {
            if (!TopicSelector.isTopicName(topicName)) {
                if (allowSelectors) {
                    try {
                        TopicSelector.parse(topicName);
                    } catch (Throwable ex) {
                        throw new TopicInvalidException("Invalid topic selector " +
                            topicName);
                    }
                } else
                    throw new TopicInvalidException("Invalid topic name " + topicName);
            }
        }
    }

    /**
     * Joins the entries with "," in insertion order. For entries that came through the
     * constructors, passing this string back in rebuilds the same set.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        boolean delimiter = false;
        for (String topic : this) {

            if (delimiter)
                sb.append(DELIMITER);
            else
                delimiter = true;

            sb.append(topic);
        }

        return sb.toString();
    }
}
