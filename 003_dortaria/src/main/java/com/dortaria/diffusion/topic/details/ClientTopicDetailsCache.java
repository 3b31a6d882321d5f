package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

/**
 * Stores topic details in the client library, identified by an integer,
 * so that they can be used later.
 *
 */
public interface ClientTopicDetailsCache {

    /**
     * Store topic details, identified by an identifier.
     * @param identifier
     * @param details
     */
    boolean put(int identifier, TopicDetails details);

    /**
     * Get details by an identifier.
     * @param identifier
     */
    TopicDetails get(int identifier);

}
