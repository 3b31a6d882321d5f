package com.dortaria.diffusion.adapters.jms.configuration.model;

/**
 * JMS destination types supported are Topics and Queues
 */
public enum DestinationType {
    /**
     * A topic delivers each message to every subscriber, a queue to one consumer.
     */
    TOPIC,
    QUEUE
}
