package com.dortaria.diffusion.api.adapters.apns;

/**
 * An interface for handling callbacks with Apple Push Notification Service
 * feedback.
 */
@Deprecated
public interface APNSFeedbackListener {
    /**
     * Handles a callback with Apple Push Notification Service feedback.
     *
     * @param theFeedback
     *            The feedback.
     */
    void handleFeedback(APNSFeedback theFeedback);
}
