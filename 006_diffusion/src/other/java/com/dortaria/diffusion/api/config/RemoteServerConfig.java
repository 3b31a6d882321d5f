package com.dortaria.diffusion.api.config;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;

/**
 * {@link RemoteServerConfig} represents a remote server entry that is configured within diffusion. It is used to associate details about a diffusion server with a name. The named entry can be used to configure multiple publisher services.
 */
public interface RemoteServerConfig extends Config {
    
    /**
     * Returns the publisher the remote server entry belongs to.
     * 
     * @return the publisher
     */
    @Deprecated
    public PublisherConfig getPublisher();
    
    /**
     * Returns the name of the remote server
     * 
     * @return the server name
     */
    public String getServerName();
    
    /**
     * Returns the remote server host name
     * 
     * @return the host name
     */
    public String getHost();
    
    /**
     * Returns the remote server port number
     * 
     * @return the port number
     */
    public int getPort();
    
    /**
     * Set the remote server's SSL support.
     * 
     * @param ssl <code>true</code> if the remote server uses SSL support
     * 
     * @throws ConfigException
     */
    public void setSSL(boolean ssl) throws ConfigException;
    
    /**
     * Indicates whether the remote server uses SSL support
     * 
     * @return <code>true</code> if the remote server uses SSL support
     */
    public boolean isSSL();
    
    /**
     * Sets the SSL keystore location.
     * 
     * @param keyStoreFileLocation the SSL keystore location
     * @throws ConfigException
     */
    public void setKeyStoreFileLocation(String keyStoreFileLocation) throws ConfigException;
    
    /**
     * Returns the SSL keystore location.
     * 
     * @return the SSL keystore location
     */
    public String getKeyStoreFileLocation();
    
    /**
     * Sets the SSL keystore password.
     * 
     * @param keyStorePassword the SSL keystore password
     * @throws ConfigException 
     */
    public void setKeyStorePassword(String keyStorePassword) throws ConfigException;
    
    /**
     * Returns the SSL keystore password.
     * 
     * @return the SSL keystore password
     */
    public String getKeyStorePassword();
    
    /**
     * Sets the remote server's socket input buffer size (in bytes).
     * 
     * @param inputBufferSize the input buffer size
     * 
     * @throws ConfigException
     */
    public void setInputBufferSize(int inputBufferSize) throws ConfigException;
    
    /**
     * Returns the remote server's socket input buffer size (in bytes).
     * 
     * @return the input buffer size
     */
    public int getInputBufferSize();
    
    /**
     * Sets the remote server's socket ouput buffer size (in bytes).
     * 
     * @param outputBufferSize the output buffer size
     * 
     * @throws ConfigException
     */
    public void setOutputBufferSize(int outputBufferSize) throws ConfigException;
    
    /**
     * Returns the remote server's socket ouput buffer size (in bytes).
     * 
     * @return the output buffer size
     */
    public int getOutputBufferSize();
    
    /**
     * Sets the policy for handling a fail condition for the remote server. This is used to control how a client connection should be handled in the case where the remote server cannot be reached.
     * 
     * @param failPolicy the fail policy
     * 
     * @throws ConfigException
     */
    public void setFailPolicy(PublisherServerConnectionFailPolicy failPolicy) throws ConfigException;
    
    /**
     * Returns the policy for handling a fail condition for the remote server.
     * 
     * @return the fail policy
     */
    public PublisherServerConnectionFailPolicy getFailPolicy();
    
    /**
     * Sets the retry interval in the case where the connection to the remote server could not be made and the fail policy
     * determines that the connection should be retried.
     * 
     * @param retryInterval the retry interval
     * 
     * @throws ConfigException
     */
    public void setRetryInterval(long retryInterval) throws ConfigException;
    
    /**
     * Returns the retry interval in the case where the connection to the remote server could not be made and the fail policy
     * determines that the connection should be retried.
     * 
     * @return the retry interval
     */
    public long getRetryInterval();
    
    /**
     * Sets the credentials to use when connecting to the remote server. This credentials are used when a session disconnects and reconnects.
     * 
     * @param credentials the credentials
     * 
     * @throws ConfigException
     */
    public void setCredentials(Credentials credentials) throws ConfigException;
    
    /**
     * Returns the credentials to use when connecting to the remote server.
     * 
     * @return the credentials
     */
    public Credentials getCredentials();
    
    /**
     * Sets the queue definition to use when connecting to the remote server.
     * 
     * @param queueDefinition the queue definition
     * 
     * @throws ConfigException
     */
    public void setQueueDefinition(String queueDefinition) throws ConfigException;
    
    /**
     * Returns the queue definition to use when connecting to the remote server.
     * 
     * @return the queue definition
     */
    public String getQueueDefinition();
    
}
