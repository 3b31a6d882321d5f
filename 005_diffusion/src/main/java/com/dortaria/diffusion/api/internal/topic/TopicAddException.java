package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.java8.CompletableFutures;

import java.util.concurrent.CompletableFuture;

/**
 * The exception thrown when there is a problem adding a topic.
 * Always contains an {@link ErrorReason} "cause".
 */
public abstract class TopicAddException extends Exception {

    private static final long serialVersionUID = 6807967979982333577L;

    /**
     * Constructor.
     *
     * @param message exception message
     */
    protected TopicAddException(String message) {
        // Only subclasses construct this, and each supplies exactly one error reason through
        // toErrorReason.
        super(message);
    }

    /**
     * @return the error reason that caused the exception.
     */
    public abstract ErrorReason toErrorReason();

    /**
     * Convert the topic add exception to a failed future.
     *
     * @param <T> the response type of the future
     *
     * @return a failed {@link CompletableFuture} suitable for responding to an API
     */
    @SuppressWarnings("deprecation")
    public final <T> CompletableFuture<T> toApiFailedFuture() {
        // The message passes through unchanged, so the client sees the same text as the
        // server-side exception, paired with the subclass's reason.
        return CompletableFutures.<T>failedFuture(ErrorReasonException.toApiException(toErrorReason(), getMessage()));
    }
}
