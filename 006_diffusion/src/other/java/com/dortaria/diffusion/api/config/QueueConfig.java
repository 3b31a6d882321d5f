package com.dortaria.diffusion.api.config;

/**
 * {@link QueueConfig} represents a queue configuration for diffusion. It is used to associate queue configuration parameters with a queue name and usage within a diffusion deployment.
 */
public interface QueueConfig extends Config {
    
    /**
     * Returns the queues the queue config belongs to.
     * 
     * @return the queues
     */
    @Deprecated
    public QueuesConfig getQueues();
    
    /**
     * Returns the queue configuration's name.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Sets the queue's maximum depth.
     * 
     * @param maximumDepth the maximum depth
     * 
     * @throws ConfigException
     */
    public void setMaximumDepth(int maximumDepth) throws ConfigException;
    
    /**
     * Returns the queue's maximum depth.
     * 
     * @return the maximum depth
     */
    public int getMaximumDepth();
    
    /**
     * Sets whether the queue conflates (replaces messages with the same ID).
     * 
     * @param conflates conflates messages
     * 
     * @throws ConfigException
     */
    public void setConflates(boolean conflates) throws ConfigException;
    
    /**
     * Returns whether the queue conflates (replaces messages with the same ID).
     * 
     * @return <code>true</code> if the queue conflates
     */
    public boolean conflates();
    
    /**
     * Sets the queue's upper backlog threshold.
     * 
     * @param upperThreshold the upper backlog threshold 
     * 
     * @throws ConfigException
     */
    public void setUpperThreshold(int upperThreshold) throws ConfigException;
    
    /**
     * Returns the queue's upper backlog threshold.
     * 
     * @return the upper backlog threshold
     */
    public int getUpperThreshold();
    
    /**
     * Sets the queue's lower backlog threshold.
     * 
     * @param lowerThreshold the lower backlog threshold 
     * 
     * @throws ConfigException
     */
    public void setLowerThreshold(int lowerThreshold) throws ConfigException;
    
    /**
     * Returns the queue's lower backlog threshold.
     * 
     * @return the lower backlog threshold
     */
    public int getLowerThreshold();
    
    /**
     * Sets whether message fragmentation is done automatically for the queue.
     * 
     * @param autoFragments fragment messages
     * 
     * @throws ConfigException
     */
    public void setAutoFragments(boolean autoFragments) throws ConfigException;
    
    /**
     * Returns whether message fragmentation is done automatically for the queue.
     * 
     * @return <code>true</code> if messages are fragmented
     */
    public boolean autoFragments();
    
}
