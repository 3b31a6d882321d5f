package com.dortaria.diffusion.api.config;

/**
 * {@link TimeoutsConfig} represents the configuration required to change the behaviour of timeouts in diffusion.
 */
public interface TimeoutsConfig extends Config {
    
    /**
     * Returns the root configuration the timeouts config belongs to.
     * 
     * @return the root
     */
    @Deprecated
    public RootConfig getRoot();
    
    /**
     * Sets the timeout period (in milliseconds) for a write selector on a message write.
     * 
     * @param writeTimeout the write timeout period
     * 
     * @throws ConfigException
     */
    public void setWriteTimeout(long writeTimeout) throws ConfigException;
    
    /**
     * Returns the timeout period (in milliseconds) for a write selector on a message write.
     * 
     * @return the write timeout period
     */
    public long getWriteTimeout();
    
    /**
     * Sets the timeout period (in milliseconds) for a client to connect to the diffusion server.
     * 
     * @param connectionTimeout the connection timeout period
     * 
     * @throws ConfigException
     */
    public void setConnectionTimeout(long connectionTimeout) throws ConfigException;
    
    /**
     * Returns the timeout period (in milliseconds) for a client to connect to the diffusion server.
     * 
     * @return the connection timeout period
     */
    public long getConnectionTimeout();
    
}
