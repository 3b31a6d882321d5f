package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that updates topics.
 */
public interface TopicUpdate extends Feature {

    /**
     * Create a stream of updates to a topic, which adds the topic with the
     * specification if it does not exist when the first value is set.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param specification the specification of the topic
     * @param valueClass the value type
     * @return a new update stream
     */
    <T> UpdateStream<T> createUpdateStream(String path, TopicSpecification specification, Class<T> valueClass);

    /**
     * Create a stream of updates to a topic, which adds the topic with the
     * specification if it does not exist when the first value is set, and
     * sets each value only if the constraint is satisfied.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param specification the specification of the topic
     * @param valueClass the value type
     * @param constraint the update constraint
     * @return a new update stream
     */
    <T> UpdateStream<T> createUpdateStream(
        String path,
        TopicSpecification specification,
        Class<T> valueClass,
        UpdateConstraint constraint);

    /**
     * Create a stream of updates to an existing topic.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param valueClass the value type
     * @return a new update stream
     */
    <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass);

    /**
     * Create a stream of updates to an existing topic, which sets each value
     * only if the constraint is satisfied.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param valueClass the value type
     * @param constraint the update constraint
     * @return a new update stream
     */
    <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass, UpdateConstraint constraint);

    /**
     * @return a new builder of update streams
     */
    UpdateStream.Builder newUpdateStreamBuilder();

    /**
     * Set the value of a topic.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param valueClass the value type
     * @param value the value
     * @return a future that completes when the server has set the value
     */
    <T> CompletableFuture<?> set(String path, Class<T> valueClass, T value);

    /**
     * Set the value of a topic if the constraint is satisfied.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param valueClass the value type
     * @param value the value
     * @param constraint the update constraint
     * @return a future that completes when the server has set the value
     */
    <T> CompletableFuture<?> set(String path, Class<T> valueClass, T value, UpdateConstraint constraint);

    /**
     * Add a topic, if it does not exist, and set its value.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param specification the specification of the topic
     * @param valueClass the value type
     * @param value the value
     * @return a future that tells whether the topic was created
     */
    <T> CompletableFuture<TopicCreationResult> addAndSet(
        String path,
        TopicSpecification specification,
        Class<T> valueClass,
        T value);

    /**
     * Add a topic, if it does not exist, and set its value, if the
     * constraint is satisfied.
     *
     * @param <T> the value type
     * @param path the path of the topic
     * @param specification the specification of the topic
     * @param valueClass the value type
     * @param value the value
     * @param constraint the update constraint
     * @return a future that tells whether the topic was created
     */
    <T> CompletableFuture<TopicCreationResult> addAndSet(
        String path,
        TopicSpecification specification,
        Class<T> valueClass,
        T value,
        UpdateConstraint constraint);

    /**
     * Apply a JSON patch to the value of a JSON topic.
     *
     * @param path the path of the topic
     * @param patch the JSON patch
     * @return a future of the result of the patch
     */
    CompletableFuture<JsonPatchResult> applyJsonPatch(String path, String patch);

    /**
     * Apply a JSON patch to the value of a JSON topic, if the constraint is
     * satisfied.
     *
     * @param path the path of the topic
     * @param patch the JSON patch
     * @param constraint the update constraint
     * @return a future of the result of the patch
     */
    CompletableFuture<JsonPatchResult> applyJsonPatch(String path, String patch, UpdateConstraint constraint);

    /**
     * The result of applying a JSON patch.
     */
    interface JsonPatchResult {

        /**
         * @return the index of the operation of the patch that failed, or
         *         empty if every operation was applied
         */
        Optional<Integer> failedOperation();
    }

    /**
     * A JSON patch could not be applied to the value of a topic.
     */
    class FailedPatchException extends SessionException {

        private static final long serialVersionUID = 7372658390141267925L;

        /**
         * Constructor.
         *
         * @param message the exception details
         */
        public FailedPatchException(String message) {
            super(message);
        }
    }

    /**
     * A JSON patch is not valid.
     */
    class InvalidPatchException extends SessionException {

        private static final long serialVersionUID = -3185462690271357012L;

        /**
         * Constructor.
         *
         * @param message the exception details
         */
        public InvalidPatchException(String message) {
            super(message);
        }
    }
}
