package com.dortaria.diffusion.api.config;

/**
 * {@link WriteSelectorConfig} represents the configuration required to change pool of write selectors in diffusion.
 */
public interface WriteSelectorConfig extends Config {
    
    /**
     * Returns the root configuration the write selector belongs to.
     * 
     * @return the root
     */
    @Deprecated
    public RootConfig getRoot();
    
    /**
     * Sets the priority of the write selector pool threads.
     * 
     * @param threadPriority the priority
     * 
     * @throws ConfigException
     */
    public void setThreadPriority(int threadPriority) throws ConfigException;
    
    /**
     * Returns the priority of the write selector pool threads.
     * 
     * @return the priority
     */
    public int getThreadPriority();
    
    /**
     * Sets the size of the write selector pool.
     * 
     * @param size the size
     * 
     * @throws ConfigException
     */
    public void setSize(int size) throws ConfigException;
    
    /**
     * Returns the size of the write selector pool.
     * 
     * @return the size
     */
    public int getSize();
    
    /**
     * Sets the time (in milliseconds) to use when waiting on a channel for some data.
     * 
     * @param timeout the timeout
     * 
     * @throws ConfigException
     */
    public void setTimeout(long timeout) throws ConfigException;
    
    /**
     * Returns the time (in milliseconds) to use when waiting on a channel for some data.
     * 
     * @return the timeout
     */
    public long getTimeout();
    
    /**
     * Sets the load balancer used to distribute load across the write selector pool.
     * 
     * @param loadBalancer the load balancer
     * 
     * @throws ConfigException
     */
    public void setLoadBalancer(MultiplexerConfig.LoadBalancer loadBalancer) throws ConfigException;
    
    /**
     * Returns the load balancer used to distribute load across the write selector pool.
     * 
     * @return the load balancer
     */
    public MultiplexerConfig.LoadBalancer getLoadBalancer();
    
    /**
     * Sets the size of the inbound task queue for each selector in the write selector pool.
     * 
     * @param queueSize the queue size
     * 
     * @throws ConfigException
     */
    public void setQueueSize(int queueSize) throws ConfigException;
    
    /**
     * Returns the size of the inbound task queue for each selector in the write selector pool.
     * 
     * @return the queue size
     */
    public int getQueueSize();
    
}
