/*
 * Holds a topic path and a TopicSpecification as an immutable pair that requests the addition of a
 * topic. Equality, hashing and the string form are all built from both fields. As a Journable it
 * also exposes the path, the specification's type and the specification's properties as a map for
 * journal context.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request to add a topic at the specified path with the specified specification.
 *
 */
@Immutable
public final class TopicAddRequest implements Journable {
    private final String theTopicPath;
    private final TopicSpecification theTopicSpecification;

    /**
     * Constructor.
     *
     * @param topicPath
     *            the path to the new topic
     * @param topicSpecification
     *            the specification for the new topic
     */
    public TopicAddRequest(String topicPath, TopicSpecification topicSpecification) {
        this.theTopicPath = topicPath;
        this.theTopicSpecification = topicSpecification;
    }

    /**
     * Get the path of the topic.
     *
     * @return the topic path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Get the topic specification.
     *
     * @return the {@link TopicSpecification}
     */
    public TopicSpecification getTopicSpecification() {
        return theTopicSpecification;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the 31-multiplier combination: result = 31 * (31 * 1 + pathHash) + specHash, so the
        // field order affects the hash. Both fields are dereferenced directly, so a null path or
        // specification makes this method throw.
        result = prime * result + theTopicPath.hashCode();
        result = prime * result + theTopicSpecification.hashCode();
        return result;
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof; because the class is final, the two
        // behave the same.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TopicAddRequest other = (TopicAddRequest) obj;
        // Both fields are compared with equals on this instance's values, so they must be
        // non-null, matching the rule in hashCode.
        return theTopicPath.equals(other.theTopicPath)
                && theTopicSpecification.equals(other.theTopicSpecification);
    }

    @Override
    public String toString() {
        // Produces text such as "Topic Add : a/b [spec]", with the specification's own toString
        // between the brackets.
        return new StringBuilder("Topic Add : ")
                .append(theTopicPath)
                .append(" [")
                .append(theTopicSpecification)
                .append(']')
                .toString();
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // LinkedHashMap keeps insertion order, so the context lists path, type and properties in
        // that order. The capacity of 2 is only an initial size, and the map grows to take the
        // third entry.
        Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("path", theTopicPath);
        context.put("type", theTopicSpecification.getType());
        context.put("properties", theTopicSpecification.getProperties());

        return context;
    }
}
