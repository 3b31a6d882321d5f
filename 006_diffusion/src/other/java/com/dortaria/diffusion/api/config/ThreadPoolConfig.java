package com.dortaria.diffusion.api.config;

/**
 * {@link ThreadPoolConfig} represents the configuration required to change the behaviour of threads in diffusion.
 */
public interface ThreadPoolConfig extends Config {
    
    /**
     * Returns the threads the thread pool entry belongs to.
     * 
     * @return the threads
     */
    @Deprecated
    public ThreadsConfig getThreads();
    
    /**
     * Returns the thread pool entry name.
     * 
     * @return the name
     */
    public String getName();
    
    /**
     * Sets the thread pool core size as the number of managed threads within the pool.
     * 
     * @param coreSize the core size
     * 
     * @throws ConfigException
     */
    public void setCoreSize(int coreSize) throws ConfigException;
    
    /**
     * Returns the thread pool core size as the number of managed threads within the pool.
     * 
     * @return the core size
     */
    public int getCoreSize();
    
    /**
     * Sets the thread pool maximum size as the maximum number of managed threads within the pool.
     * 
     * @param maximumSize the maximum size
     * 
     * @throws ConfigException
     */
    public void setMaximumSize(int maximumSize) throws ConfigException;
    
    /**
     * Returns the thread pool maximum size as the maximum number of managed threads within the pool.
     * 
     * @return the maximum size
     */
    public int getMaximumSize();
    
    /**
     * Sets the thread pool queue size of the number of runnable tasks that are queued.
     * 
     * @param queueSize the queue size
     * 
     * @throws ConfigException
     */
    public void setQueueSize(int queueSize) throws ConfigException;
    
    /**
     * Returns the thread pool queue size of the number of runnable tasks that are queued.
     * 
     * @return the queue size
     */
    public int getQueueSize();
    
    /**
     * Sets the thread pool keep alive time in milliseconds.
     * 
     * @param keepAlive the keep alive
     * 
     * @throws ConfigException
     */
    public void setKeepAlive(long keepAlive) throws ConfigException;
    
    /**
     * Returns the thread pool keep alive time in milliseconds.
     * 
     * @return the keep alive
     */
    public long getKeepAlive();
    
    /**
     * Sets the thread pool thread priority.
     * 
     * @param priority the thread priority
     * 
     * @throws ConfigException
     */
    public void setPriority(int priority) throws ConfigException;
    
    /**
     * Returns the thread pool thread priority.
     * 
     * @return the thread priority
     */
    public int getPriority();
    
    /**
     * Sets an event listener on the thread queue.
     * 
     * @param className the event listener class
     * @param queueUpperThreshold the upper queue threshold
     * @param queueLowerThreshold the lower queue threshold
     * 
     * @return the event listener entry
     * 
     * @throws ConfigException
     */
    public ThreadPoolListenerConfig setThreadPoolListener(String className, int queueUpperThreshold, int queueLowerThreshold) throws ConfigException;
    
    /**
     * Returns the thread pool event listener.
     * 
     * @return the event listener entry
     */
    public ThreadPoolListenerConfig getThreadPoolListener();
    
    /**
     * Removes the thread pool event listener.
     * 
     * @return the removed event listener entry
     * 
     * @throws ConfigException
     */
    public ThreadPoolListenerConfig removeThreadPoolListener() throws ConfigException;
    
    /**
     * Set the thread pool rejection handler for the thread pool.
     * 
     * @param rejectionHandlerClass the rejection hander
     * 
     * @throws ConfigException
     */
    public void setRejectionHandlerClass(String rejectionHandlerClass) throws ConfigException;
    
    /**
     * Returns the thread pool rejection handler for the thread pool.
     * 
     * @return the rejection handler
     */
    public String getRejectionHandlerClass();
    
}
