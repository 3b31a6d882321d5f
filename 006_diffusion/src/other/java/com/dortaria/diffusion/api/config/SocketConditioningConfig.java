package com.dortaria.diffusion.api.config;

/**
 * {@link SocketConditioningConfig} represents a socket conditioning entry that is configured within a server connector. It is used to associate the details of socket conditioning
 * with a server connector deployment.
 */
public interface SocketConditioningConfig extends Config {
    
    /**
     * Returns the server connector the socket conditioning belongs to.
     * 
     * @return the connector
     */
    @Deprecated
    public ConnectorConfig getConnector();
    
    /**
     * Sets the input buffer size (in bytes) for a socket.
     * 
     * @param inputBufferSize the input buffer size
     * 
     * @throws ConfigException
     */
    public void setInputBufferSize(int inputBufferSize) throws ConfigException;
    
    /**
     * Returns the input buffer size (in bytes) for a socket.
     * 
     * @return the input buffer size
     */
    public int getInputBufferSize();
    
    /**
     * Sets the output buffer size (in bytes) for a socket.
     * 
     * @param outputBufferSize the output buffer size
     * 
     * @throws ConfigException
     */
    public void setOutputBufferSize(int outputBufferSize) throws ConfigException;
    
    /**
     * Returns the output buffer size (in bytes) for a socket.
     * 
     * @return the output buffer size
     */
    public int getOutputBufferSize();
    
    /**
     * Sets whether a keep alive routing is active on a socket.
     * 
     * @param keepAlive <code>true</code> if a keep alive is active
     * 
     * @throws ConfigException
     */
    public void setKeepAlive(boolean keepAlive) throws ConfigException;
    
    /**
     * Returns whether a keep alive routing is active on a socket.
     * 
     * @return <code>true</code> if a keep alive is active
     */
    public boolean isKeepAlive();
    
    /**
     * Sets whether delay is enabled for a socket.
     * 
     * @param noDelay <code>true</code> if delay is enabled
     * 
     * @throws ConfigException
     */
    public void setNoDelay(boolean noDelay) throws ConfigException;
    
    /**
     * Returns whether delay is enabled for a socket.
     * 
     * @return <code>true</code> if delay is enabled
     */
    public boolean isNoDelay();
    
    /**
     * Sets whether an address can be shared for a socket.
     * 
     * @param reuseAddress <code>true</code> if an address can be shared
     * 
     * @throws ConfigException
     */
    public void setReuseAddress(boolean reuseAddress) throws ConfigException;
    
    /**
     * Returns whether an address can be shared for a socket.
     * 
     * @return <code>true</code> if an address can be shared
     */
    public boolean isReuseAddress();
    
}
