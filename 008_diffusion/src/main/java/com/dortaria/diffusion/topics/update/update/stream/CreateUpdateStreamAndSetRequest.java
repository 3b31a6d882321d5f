/*
 * Holds the arguments of a request that creates a stream and sets a value in one step: topic path,
 * topic type, value bytes and update constraint. The fields are set once and exposed through
 * getters. equals and hashCode compare all four fields, and the serialiser rebuilds an instance
 * from the same four. The journal context records path, type and constraint but leaves out the
 * value bytes.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates a request to create a stream.
 */
@Immutable
public final class CreateUpdateStreamAndSetRequest implements Journable {
    private final String path;
    private final TopicType topicType;
    private final IBytes value;
    private final UpdateConstraint constraint;

    public CreateUpdateStreamAndSetRequest(
        String path,
        TopicType topicType,
        IBytes value,
        UpdateConstraint constraint) {

        // No field is checked for null. equals and hashCode call methods on path, constraint and
        // value, so all three must be non-null for those methods to work.
        this.path = path;
        this.topicType = topicType;
        this.constraint = constraint;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public TopicType getTopicType() {
        return topicType;
    }

    public UpdateConstraint getConstraint() {
        return constraint;
    }

    public IBytes getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CreateUpdateStreamAndSetRequest that = (CreateUpdateStreamAndSetRequest)o;
        // topicType is compared by reference. The other three fields use their own equals, so
        // value equality depends on how IBytes defines it.
        return path.equals(that.path)
                && topicType == that.topicType
                && constraint.equals(that.constraint)
                && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        // The hash folds the fields in a fixed order with multiplier 31, so equal requests always
        // produce equal hashes, in line with equals.
        int result = path.hashCode();
        result = 31 * result + topicType.hashCode();
        result = 31 * result + constraint.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamAndSetRequest[path='"
            + path + '\''
            + ", topicType=" + topicType
            + ", value=" + value
            + ", constraint=" + constraint + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // A LinkedHashMap keeps the entries in insertion order (path, type, constraint), so
        // journal output lists them in that order. The value is not included.
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("path", path);
        context.put("type", topicType);
        context.put("constraint", constraint);
        return context;
    }
}
