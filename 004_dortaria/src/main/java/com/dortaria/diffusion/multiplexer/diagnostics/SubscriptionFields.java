package com.dortaria.diffusion.multiplexer.diagnostics;

/**
 * The fields of a subscription record in a multiplexer diagnostic report.
 */
public enum SubscriptionFields {
    /** The id of the subscribed topic. */
    TOPIC_ID,

    /** The id of the subscriber. */
    SUBSCRIBER_ID
}
