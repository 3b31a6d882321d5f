package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link QueuesConfig} represents configuration for queues in diffusion. It is a container of queue specific configuration information and is used to associate queue configuration parameters with queues within a diffusion deployment.
 */
public interface QueuesConfig extends Config {
    
    /**
     * Returns the root configuration the queues config belongs to.
     * 
     * @return the root
     */
    @Deprecated
    public RootConfig getRoot();
    
    /**
     * Sets the name of the default queue.
     * 
     * @param defaultQueue the name of the default queue
     * 
     * @throws ConfigException
     */
    public void setDefaultQueue(String defaultQueue) throws ConfigException;
    
    /**
     * Returns the name of the default queue.
     * 
     * @return the name of the default queue
     */
    public String getDefaultQueue();
    
    /**
     * Returns a list of queue entries.
     * 
     * @return the list of queue entries
     */
    public List<QueueConfig> getQueues();
    
    /**
     * Returns a named queue entry.
     * 
     * @param name the queue name
     * 
     * @return the queue entry
     */
    public QueueConfig getQueue(String name);
    
    /**
     * Adds a named queue entry to the queue list. If the queue already exists, its details will be updated.
     * 
     * @param name the queue name
     * 
     * @return the updated (or newly created) queue entry
     * 
     * @throws ConfigException
     */
    public QueueConfig addQueue(String name) throws ConfigException;
    
}
