package com.dortaria.diffusion.api.adapters.apns;

/**
 * This interface provides some of the methods implemented by an Apple Push
 * Notification Service feedback connection.
 */
@Deprecated
public interface APNSFeedbackConnection {
    /**
     * Adds a listener for feedback.
     *
     * @param theListener
     *            The listener.
     *
     * @return {@code true} if the listener was added.
     */
    boolean addListener(APNSFeedbackListener theListener);

    /**
     * Removes a listener for Feedback callbacks.
     *
     * @param theListener
     *            The listener.
     *
     * @return {@code true} if the listener was removed.
     */
    boolean removeListener(APNSFeedbackListener theListener);

    /**
     * Connect to the APNS Feedback service
     */
    void connect();
}
