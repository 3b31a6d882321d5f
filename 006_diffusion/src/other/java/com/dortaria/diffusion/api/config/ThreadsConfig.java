package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link ThreadsConfig} represents configuration for threads in diffusion. It is a container of thread pool specific configuration information and is used to associate thread pool configuration parameters with threads within a diffusion deployment.
 */
public interface ThreadsConfig extends Config {
    
    /**
     * Returns the root configuration the threads config belongs to.
     * 
     * @return the root
     */
    @Deprecated
    public RootConfig getRoot();
    
    /**
     * Sets the entry to use as the inbound thread pool.
     * 
     * @param inboundPool the inbound thread pool
     * 
     * @throws ConfigException
     */
    public void setInboundPool(String inboundPool) throws ConfigException;
    
    /**
     * Returns the entry to use as the inbound thread pool.
     * 
     * @return the inbound thread pool
     */
    public String getInboundPool();
    
    /**
     * Sets the entry to use as the outbound thread pool.
     * 
     * @param outboundPool the outbound thread pool
     * 
     * @throws ConfigException
     * 
     * @deprecated The interface has been superceded and should not be used.
     */
    @Deprecated
    public void setOutboundPool(String outboundPool) throws ConfigException;
    
    /**
     * Returns the entry used as the outbound thread pool.
     * 
     * @return the outbound thread pool
     * 
     * @deprecated The interface has been superceded and should not be used.
     */
    @Deprecated
    public String getOutboundPool();
    
    /**
     * Sets the size of the background thread pool.
     * 
     * @param backgroundPoolSize the background pool size
     * 
     * @throws ConfigException
     */
    public void setBackgroundPoolSize(int backgroundPoolSize) throws ConfigException;
    
    /**
     * Returns the size of the background thread pool.
     * 
     * @return the background pool size
     */
    public int getBackgroundPoolSize();
    
    /**
     * Returns a list of thread pool entries.
     * 
     * @return the list of thread pool entries
     */
    public List<ThreadPoolConfig> getPools();
    
    /**
     * Adds a named thread pool entry to the thread pool list. If the thread pool already exists, its details will be updated.
     * 
     * @param name the thread pool name
     * 
     * @return the updated (or newly created) thread pool entry
     * 
     * @throws ConfigException
     */
    public ThreadPoolConfig addPool(String name) throws ConfigException;
    
    /**
     * Returns a named thread pool entry.
     * 
     * @param name the thread pool name
     * 
     * @return the thread pool entry
     */
    public ThreadPoolConfig getPool(String name);
    
}
