/*
 * Summary and description strings for the pause and resume operations of the publisher and
 * subscriber services, kept as constants so OperationsHandlerProvider's publisher and subscriber
 * handlers and other classes share the same text.
 */
package com.dortaria.diffusion.adapters.jms.service;

/**
 * Contains the definitions for pause and resume operations of the publisher and subscriber services
 * that can be referred to in different classes.
 *
 */
public final class ServiceOperationDefinitions {

    private ServiceOperationDefinitions() {
    }

    /**
     * Each pair is passed to PauseOperation or ResumeOperation in OperationsHandlerProvider as
     * summary first, then description.
     */
    public static final String PUBLISHER_PAUSE_SUMMARY = "Pauses the publisher service";
    public static final String PUBLISHER_PAUSE_DESCRIPTION = "Pauses sending updates to Diffusion topics from JMS "
            + "subscriptions for this publisher.";

    public static final String PUBLISHER_RESUME_SUMMARY = "Resumes the publisher service";
    public static final String PUBLISHER_RESUME_DESCRIPTION = "Resumes sending updates to Diffusion topics for this "
            + "publisher.";

    public static final String SUBSCRIBER_PAUSE_SUMMARY = "Pauses the subscriber service";
    /**
     * Subscriber pause is described as unsubscribing from Diffusion topics, unlike publisher
     * pause, which stops updates coming from JMS subscriptions.
     */
    public static final String SUBSCRIBER_PAUSE_DESCRIPTION = "Pauses sending updates to JMS destinations for this "
            + "subscriber by unsubscribing from the subscribed Diffusion topics.";

    public static final String SUBSCRIBER_RESUME_SUMMARY = "Resumes the subscriber service";
    public static final String SUBSCRIBER_RESUME_DESCRIPTION = "Resumes sending updates to JMS destinations for this "
            + "subscriber by resubscribing to the unsubscribed Diffusion topics.";

}
