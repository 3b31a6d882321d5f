package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

/**
 * An {@link UpdateStream} in one of its states, told the outcome of the requests it sent.
 * Each method returns whether the stream was in the state that expects the outcome.
 *
 * @param <T> the value type
 */
interface InternalUpdateStream<T> extends UpdateStream<T> {

    /**
     * @param response the server's response to the set that created the stream
     * @return whether the outcome was expected
     */
    boolean onSetComplete(CreateUpdateStreamResponse response);

    /**
     * @param ex the failure of the set that was to create the stream
     * @return whether the outcome was expected
     */
    boolean onSetFailed(Throwable ex);

    /**
     * @param response the server's response to the validation of the stream
     * @return whether the outcome was expected
     */
    boolean onValidateComplete(CreateUpdateStreamResponse response);

    /**
     * @param ex the failure of the validation of the stream
     * @return whether the outcome was expected
     */
    boolean onValidateFailed(Throwable ex);
}
