package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A set topic request.
 *
 */
@Immutable
public final class SetTopicRequest implements Journable {

    private final String path;

    private final TopicType topicType;

    private final IBytes value;

    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param topicType the topic type
     * @param value the content value
     * @param constraint the condition
     */
    public SetTopicRequest(String path, TopicType topicType, IBytes value, UpdateConstraint constraint) {
        // Arguments are stored without null checks. equals, hashCode and the serialiser
        // dereference every field, so callers must pass non-null values.
        this.path = path;
        this.topicType = topicType;
        this.value = value;
        this.constraint = constraint;
    }

    /**
     * Get the topic path.
     *
     * @return the topic path; never {@code null}
     */
    public String getPath() {
        return path;
    }

    /**
     * Get the expected topic type.
     *
     * @return the topic type; never {@code null}
     */
    public TopicType getTopicType() {
        return topicType;
    }

    /**
     * Get the content value.
     *
     * @return the content value; never {@code null}
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * Get the update constraint.
     *
     * @return the update constraint; never {@code null}
     */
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
        SetTopicRequest that = (SetTopicRequest) o;

        // The topic type is compared with ==, which relies on its values being single enum
        // constants.
        return path.equals(that.path)
                && topicType == that.topicType
                && value.equals(that.value)
                && constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // An enum's hashCode is identity-based, so this hash can differ between JVM runs. It is
        // only meaningful within one process.
        result = 31 * result + topicType.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SetTopicRequest[" +
                "path='" + path + '\'' +
                ", topicType=" + topicType +
                ", value=" + value +
                ", constraint=" + constraint +
                ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Initial capacity to hold 3 entries without the map being resized
        Map<String, Object> context = new LinkedHashMap<>(3);
        // Only path, type and constraint are journalled. The value bytes are left out. Insertion
        // order fixes the order of the entries.
        context.put("path", path);
        context.put("type", topicType);
        context.put("constraint", constraint);
        return context;
    }
}
