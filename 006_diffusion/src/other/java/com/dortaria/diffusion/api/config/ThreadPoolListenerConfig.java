package com.dortaria.diffusion.api.config;

/**
 * {@link ThreadPoolListenerConfig} represents a thread pool listener entry that is configured within a thread pool. It is used to associate the details of a thread pool listener with a thread pool.
 */
public interface ThreadPoolListenerConfig extends Config {
    
    /**
     * Returns the thread pool configuration the listener belongs to.
     * 
     * @return the thread pool
     */
    @Deprecated
    public ThreadPoolConfig getThreadPool();
    
    /**
     * Returns the class name of the event listener.
     * 
     * @return the event listener class
     */
    public String getClassName();
    
    /**
     * Returns the upper thread queue threshold.
     * 
     * @return the upper queue threshold
     */
    public int getQueueUpperThreshold();
    
    /**
     * Returns the lower thread queue threshold.
     * 
     * @return the lower queue threshold
     */
    public int getQueueLowerThreshold();
    
}
