package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Specifies default and possible configuration options for the Queues feature.
 *
 */
public interface QueuesConfig extends Config {

    /**
     * Sets the name of any global default queue
     * @param queueDefinition Name of the queue that will be used by default when creating Queues.
     * @throws ConfigException If there is no queue defined with the specified name.
     */
    void setDefaultQueue(String queueDefinition) throws ConfigException;

    /**
     * Returns the name of the global default queue
     *
     * @return the name of the queue definition to use by default when creating configured Queues
     */
    String getDefaultQueue();

    /**
     * Return a list of the registered QueueConfigs
     *
     * @return The list of Queues
     */
    List<QueueConfig> getQueues();

    /**
     * Returns the QueueConfig with the supplied name
     *
     * @param name The name of the Queue
     * @return The corresponding QueueConfig
     */
    QueueConfig getQueue(String name);

    /**
     * Adds a named QueueConfig
     *
     * @param name The name of the Queue
     * @return A new QueueConfig with the supplied name
     * @throws ConfigException if there is an existing definition or the name is invalid
     */
    QueueConfig addQueue(String name) throws ConfigException;

}
