package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

/**
 * Facility to perform topic updates with a constraint check.
 *
 */
public interface ConditionalUpdater {

    /**
     * Performs a set operation on the topic at {@code path} if the {@code constraint} is satisfied.
     *
     * @param path The path of the topic to be updated.
     * @param requiredType The type the topic is required to have.
     * @param value The value to set.
     * @param constraint The conditions that must be satisfied for the update to take place.
     * @param callback The callback to notify once completed.
     */
    void set(
        String path,
        TopicType requiredType,
        IBytes value,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<Void> callback);

    /**
     * Create an update stream for the topic at {@code path} if the {@code constraint} is satisfied.
     *
     * @param path The path of the topic to create an update stream for.
     * @param requiredType The type the topic is required to have.
     * @param constraint The conditions that must be satisfied for the update to take place.
     * @param callback The callback to notify with the created stream id, once completed.
     * @throws AccessDeniedException If the principal is not authorised to update topics
     * or to update the specified topic.
     */
    void createUpdateStream(
        String path,
        TopicType requiredType,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) throws AccessDeniedException;

    /**
     * Create an update stream and immediately set the value for the topic at {@code path} if the {@code constraint} is satisfied
     * by the topic.
     *
     * @param path The path of the topic to create an update stream for.
     * @param requiredType The type the topic is required to have.
     * @param value The stream set value.
     * @param constraint The conditions that must be satisfied for the update to take place.
     * @param callback The callback to notify with the created stream id, once completed.
     * @throws AccessDeniedException If the principal is not authorised to update topics
     * or to update the specified topic.
     */
    void createUpdateStreamAndSet(
        String path,
        TopicType requiredType,
        IBytes value,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) throws AccessDeniedException;

    /**
     * Apply a JSON patch to a topic if the {@code constraint} is satisfied.
     *
     * @param path The path of the topic to be patched.
     * @param patch The JSON patch to apply.
     * @param constraint The conditions that must be satisfied for the update to take place.
     * @param callback The callback to notify once completed
     */
    void applyJsonPatch(
        String path,
        String patch,
        UpdateConstraint constraint,
        CommandService.ServiceCallback<Integer> callback);
}
