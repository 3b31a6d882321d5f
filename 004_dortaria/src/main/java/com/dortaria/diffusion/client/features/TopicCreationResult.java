package com.dortaria.diffusion.client.features;

/**
 * The result of creating a topic.
 */
public enum TopicCreationResult {

    /** The topic was created. */
    CREATED,

    /** A topic with the same path and specification already exists. */
    EXISTS
}
