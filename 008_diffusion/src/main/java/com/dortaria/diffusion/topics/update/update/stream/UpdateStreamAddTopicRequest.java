/*
 * Holds a request to create a topic from a full topic specification under a path, subject to an
 * update constraint. All three fields are fixed at construction. equals and hashCode use all
 * three. The journal context breaks the specification into its type and properties rather than
 * recording the specification object as a whole.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request to create a specified topic.
 */
@Immutable
public final class UpdateStreamAddTopicRequest implements Journable {
    private final String path;
    private final TopicSpecification topicSpecification;
    private final UpdateConstraint constraint;

    public UpdateStreamAddTopicRequest(
        String path,
        TopicSpecification topicSpecification,
        UpdateConstraint constraint) {

        // Stored without null checks. equals, hashCode and getJournableContext all dereference
        // topicSpecification, and equals and hashCode also dereference path and constraint.
        this.path = path;
        this.topicSpecification = topicSpecification;
        this.constraint = constraint;
    }

    public String getPath() {
        return path;
    }

    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UpdateStreamAddTopicRequest that = (UpdateStreamAddTopicRequest)o;
        // Two requests are equal only if the path, the whole specification and the constraint all
        // match. A change to any one specification property makes them unequal.
        return path.equals(that.path)
            && topicSpecification.equals(that.topicSpecification)
            && constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // Example: path hash h gives 31*h plus the specification hash, and that result times 31
        // plus the constraint hash, combining the same fields that equals checks.
        int result = path.hashCode();
        result = 31 * result + topicSpecification.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "StreamAddTopicRequest[path='"
            + path
            + "', topic specification=" + topicSpecification
            + ", constraint=" + constraint + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The map holds four entries: path, the specification's type and properties under separate
        // keys, then the constraint, in that insertion order.
        Map<String, Object> context = new LinkedHashMap<>(4);
        context.put("path", path);
        context.put("type", topicSpecification.getType());
        context.put("properties", topicSpecification.getProperties());
        context.put("constraint", constraint);
        return context;
    }
}
