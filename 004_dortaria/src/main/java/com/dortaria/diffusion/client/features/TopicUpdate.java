package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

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
