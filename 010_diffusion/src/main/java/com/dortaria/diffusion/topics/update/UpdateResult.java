package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * Result of an update attempt.
 *
 */
@Immutable
public final class UpdateResult {

    /**
     * Successful result.
     */
    public static final UpdateResult SUCCESS = new UpdateResult(null, null);

    /**
     * The reason for the failure (if any).
     */
    private final ErrorReason reason;

    /**
     * The description of the failure (if any).
     */
    private final String description;

    /**
     * Construct {@link UpdateResult}; both arguments are {@code null} for a
     * successful operation.
     *
     * @param errorReason the actual failure reason
     * @param description the description of the failure
     */
    private UpdateResult(
            ErrorReason errorReason,
            String description) {

        this.reason = errorReason;
        this.description = description;
    }

    /**
     * Construct {@link UpdateResult} from the given {@link ErrorReason} and a description.
     *
     * @param errorReason the actual failure reason
     * @param description the description of the failure
     * @return an instance of {@link UpdateResult} representing unsuccessful operation
     */
    public static UpdateResult fromErrorReason(
            ErrorReason errorReason,
            String description) {

        // Both arguments must be non-null. A null reason would make this result look like SUCCESS
        // to ifError, which treats any non-null reason as a failure.
        return new UpdateResult(
            Objects.requireNonNull(errorReason, "errorReason is null"),
            Objects.requireNonNull(description, "description is null"));
    }

    /**
     * Executes the given function if the result is an failure.
     *
     * @param consumer function to be executed
     * @return {@code true} if the operation is unsuccessful and the {@code consumer} has been invoked
     */
    public boolean ifError(BiConsumer<ErrorReason, String> consumer) {
        // Only the reason decides failure. Every failure built by fromErrorReason has a non-null
        // reason, so for SUCCESS the consumer is never called and false is returned.
        if (reason != null) {
            consumer.accept(reason, description);
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Only SUCCESS has both fields null, so it prints a short fixed text instead of the field
        // dump.
        if (reason == null && description == null) {
            return "Update result success";
        }
        return "UpdateResult{" +
                "reason=" + reason +
                ", description='" + description + '\'' +
                '}';
    }
}
