/*
 * Holds the path, topic type and update constraint for a request that creates a stream without
 * setting a value. The fields are fixed at construction. equals and hashCode both use all three,
 * so requests built from equal parts are interchangeable as map keys. The journal context exposes
 * the same three fields in a fixed order.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates a request to create a stream.
 */
@Immutable
public final class CreateUpdateStreamRequest implements Journable {
    private final String path;
    private final TopicType topicType;
    private final UpdateConstraint constraint;

    public CreateUpdateStreamRequest(String path,
            TopicType topicType, UpdateConstraint constraint) {
        // Arguments are stored as given. Later calls to equals, hashCode and toString rely on path
        // and constraint being non-null.
        this.path = path;
        this.topicType = topicType;
        this.constraint = constraint;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final CreateUpdateStreamRequest that = (CreateUpdateStreamRequest)o;
        // Path and type are checked first and return early. The constraint's equals runs only when
        // both already match.
        if (!path.equals(that.path) || topicType != that.topicType) {
            return false;
        }
        return constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // Example: the running result starts at path.hashCode() and is then multiplied by 31
        // before each of the type and constraint hashes is added. Fields that match equals
        // therefore give matching hashes.
        int result = path.hashCode();
        result = 31 * result + topicType.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamRequest[path='"
            + path + '\''
            + ", topicType=" + topicType
            + ", constraint=" + constraint + "]";
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The topic type is stored under the key "type", not "topicType". Insertion order is kept
        // for journal output.
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("path", path);
        context.put("type", topicType);
        context.put("constraint", constraint);
        return context;
    }
}
