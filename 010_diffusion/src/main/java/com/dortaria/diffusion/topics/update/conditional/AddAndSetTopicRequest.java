package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An add and set topic request.
 *
 */
@Immutable
public final class AddAndSetTopicRequest implements Journable  {

    private final String path;

    private final TopicSpecification topicSpecification;

    private final IBytes value;

    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param topicSpecification the topic specification
     * @param value the content value
     * @param constraint the condition
     */
    public AddAndSetTopicRequest(String path, TopicSpecification topicSpecification, IBytes value, UpdateConstraint constraint) {
        // Arguments are stored without null checks. equals, hashCode and getJournableContext
        // dereference every field, so callers must pass non-null values or a later call fails.
        this.path = path;
        this.topicSpecification = topicSpecification;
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
     * Get the topic specification.
     *
     * @return the topic specification; never {@code null}
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    /**
     * Get the value to be set.
     *
     * @return the value to be set; never {@code null}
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
        AddAndSetTopicRequest that = (AddAndSetTopicRequest) o;

        // Equality covers all four fields, including the value bytes. Keep this field set in step
        // with hashCode.
        return path.equals(that.path)
                && topicSpecification.equals(that.topicSpecification)
                && value.equals(that.value)
                && constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // The hash combines the same four fields as equals, in the same order, using the usual 31
        // multiplier.
        int result = path.hashCode();
        result = 31 * result + topicSpecification.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AddAndSetTopicRequest[" +
               "path='" + path + '\'' +
               ", topic specification=" + topicSpecification +
               ", value=" + value +
               ", constraint=" + constraint +
               ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The map is insertion-ordered, so the journal shows path, type, properties, constraint in
        // that order. The value bytes are not recorded.
        Map<String, Object> context = new LinkedHashMap<>(4);
        context.put("path", path);
        // Type and properties are taken out of the specification rather than recording the
        // specification object itself.
        context.put("type", topicSpecification.getType());
        context.put("properties", topicSpecification.getProperties());
        context.put("constraint", constraint);
        return context;
    }
}
