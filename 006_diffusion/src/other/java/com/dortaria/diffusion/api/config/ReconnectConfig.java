package com.dortaria.diffusion.api.config;

/**
 * {@link ReconnectConfig} represents the configuration required to change the behaviour of connecting to or providing a connection for an unreliable transport, for example the web client 
 * transport for Diffusion(TM). The configuration can be applied on a per server connector basis.
 */
public interface ReconnectConfig extends Config {
    
    /**
     * Returns the server connector the reconnection configuration belongs to.
     * 
     * @return the server connector
     */
    @Deprecated
    public ConnectorConfig getConnector();
    
    /**
     * Sets the period of time (in milliseconds) to allow for a reconnection.
     * 
     * @param keepAlive the keep alive period
     * 
     * @throws ConfigException
     */
    public void setKeepAlive(long keepAlive) throws ConfigException;
    
    /**
     * Returns the period of time (in milliseconds) to allow for a reconnection.
     * 
     * @return the keep alive period
     */
    public long getKeepAlive();
    
    /**
     * Sets the maximum number of messages to queue for a client during a disconnection in addition to session locked messages.
     * 
     * @param maximumQueueDepth the maximum queue depth
     * 
     * @throws ConfigException
     */
    public void setMaximumQueueDepth(int maximumQueueDepth) throws ConfigException;
    
    /**
     * Returns the maximum number of messages to queue for a client during a disconnection. Note that session locked messages are not limited by this configuration.
     * 
     * @return the maximum queue depth
     */
    public int getMaximumQueueDepth();
    
}
