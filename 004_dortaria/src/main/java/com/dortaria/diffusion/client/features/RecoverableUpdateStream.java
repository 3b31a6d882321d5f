package com.dortaria.diffusion.client.features;

/**
 * An {@link UpdateStream} that can be recovered after a failure that may pass.
 *
 * @param <T> the value type
 */
public interface RecoverableUpdateStream<T> extends UpdateStream<T> {

    /**
     * @return whether the last failure of the stream may pass, so that {@link #recover()} can
     *         be tried
     */
    boolean isRecoverable();

    /**
     * Recover the stream, sending again the updates that had not completed.
     *
     * @throws UpdateStreamRetryLimitException if the stream cannot be recovered within its retry
     *         strategy
     */
    void recover() throws UpdateStreamRetryLimitException;
}
