package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.remote.RemoteService;

/**
 * Base interface for paged topic updaters
 */
public interface PagedTopicUpdater
{
    /**
     * Get the name of the topic this manages
     * @return The topic name
     */
    String getTopicName();

    /**
     * Get the topic specification for this topic
     * @return The topic specification for this topic
     */
    PagedTopicSpecification getTopicSpecification();

    /**
     * Get the remote service managing this topic
     * @return The service
     */
    RemoteService getRemoteService();

    /**
     * Remove records from a topic
     *
     * @param start The beginning of the range to remove.
     * @param count The number of records to remove. To remove only record at
     *              the position, use a value of 1. To remove to the end of
     *              the topic, enter -1.
     * @throws APIException
     */
    void remove( int start, int count ) throws APIException;
}
