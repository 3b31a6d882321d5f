package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.journal.Journable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Apply a JSON Merge Patch request.
 *
 */
@Immutable
public final class ApplyJSONPatchRequest implements Journable {

    private final String path;
    private final String patch;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path.
     * @param patch the incremental patch content
     * @param constraint the condition
     */
    public ApplyJSONPatchRequest(String path, String patch, UpdateConstraint constraint) {
        // Arguments are stored without null checks. Objects.hash accepts nulls but equals and the
        // serialiser do not, so callers must pass non-null values.
        this.path = path;
        this.patch = patch;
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
     * Get the incremental patch content.
     *
     * @return the doc; never {@code null}
     */
    public String getPatch() {
        return patch;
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
        ApplyJSONPatchRequest that = (ApplyJSONPatchRequest) o;

        // Equality covers path, patch text and constraint. hashCode must use the same fields.
        return path.equals(that.path)
            && patch.equals(that.patch)
            && constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares.
        return Objects.hash(path, patch, constraint);
    }

    @Override
    public String toString() {
        // The whole patch text is printed, so long patches give long strings.
        return getClass().getSimpleName() + '[' +
            "path='" + path + '\'' +
            ", patch='" + patch + '\'' +
            ", constraint=" + constraint +
            ']';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Initial capacity to hold 3 entries without the map being resized
        Map<String, Object> context = new LinkedHashMap<>(3);
        context.put("path", path);
        // The patch content itself is journalled, whereas set requests leave out their value
        // bytes.
        context.put("patch", patch);
        context.put("constraint", constraint);
        return context;
    }
}
