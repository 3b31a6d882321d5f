package com.dortaria.diffusion.api.config;

/**
 * {@link WhoIsConfig} represents the &quot;whois&quot; configuration entry for a server. It is used to associate the details of &quot;whois&quot; lookup service with a diffusion server deployment.
 */
public interface WhoIsConfig extends Config {
    
    /**
     * Returns the server the &quot;whois&quot; entry belongs to.
     * 
     * @return the server
     */
    @Deprecated
    public ServerConfig getServer();
    
    /**
     * Sets whether the &quot;whois&quot; lookup through the server is enabled. If this is set to <code>false</code>, then all &quot;whois&quot; on the server will be made unavailable.
     * 
     * @param enabled whois is enabled
     * 
     * @throws ConfigException
     */
    public void setEnabled(boolean enabled) throws ConfigException;
    
    /**
     * Gets whether the &quot;whois&quot; lookup through the server is enabled. If this is set to <code>false</code>, then all &quot;whois&quot; on the server will be made unavailable.
     * 
     * @return <code>true</code> if the &quot;whois&quot; lookup is enabled
     */
    public boolean isEnabled();
    
    /**
     * Sets the built in provider for &quot;whois&quot; lookups.
     * 
     * @param provider the provider name
     * 
     * @throws ConfigException
     */
    public void setProvider(String provider)  throws ConfigException;
    
    /**
     * Gets the built in provider for &quot;whois&quot; lookups.
     * 
     * @return the provider name
     */
    public String getProvider();
    
    /**
     * Sets the number of concurrent threads to use for the lookup.
     * 
     * @param threads the number of threads
     * 
     * @throws ConfigException
     */
    public void setThreads(int threads)  throws ConfigException;
    
    /**
     * Returns the number of concurrent threads to use for the lookup.
     * 
     * @return the number of threads
     */
    public int getThreads();
    
    /**
     * Sets the host name for the &quot;whois&quot; resolver.
     * 
     * @param host the host name
     * 
     * @throws ConfigException
     */
    public void setHost(String host)  throws ConfigException;
    
    /**
     * Returns the host name for the &quot;whois&quot; resolver.
     * 
     * @return the host name
     */
    public String getHost();
    
    /**
     * Sets the port number for the &quot;whois&quot; resolver.
     * 
     * @param port the port number
     * 
     * @throws ConfigException
     */
    public void setPort(int port) throws ConfigException;
    
    /**
     * Returns the port number for the &quot;whois&quot; resolver.
     * 
     * @return the port number
     */
    public int getPort();
    
    /**
     * Sets the maximum cache size.
     * 
     * @param cacheMaximumSize the maximum cache size
     * 
     * @throws ConfigException
     */
    public void setCacheMaximumSize(int cacheMaximumSize) throws ConfigException;
    
    /**
     * Returns the maximum cache size.
     * 
     * @return the maximum cache size
     */
    public int getCacheMaximumSize();
    
    /**
     * Sets the period of time (in milliseconds) that entries in the cache will be retained.
     * 
     * @param cacheRetentionTime the cache retention time
     * 
     * @throws ConfigException
     */
    public void setCacheRetentionTime(long cacheRetentionTime) throws ConfigException;
    
    /**
     * Returns the period of time (in milliseconds) that entries in the cache will be retained.
     * 
     * @return the cache retention time
     */
    public long getCacheRetentionTime();
    
    /**
     * Sets the period of time (in milliseconds) to wait between the removal of old entries from the cache.
     * 
     * @param cacheTidyInterval the cache tidy interval
     * 
     * @throws ConfigException
     */
    public void setCacheTidyInterval(long cacheTidyInterval) throws ConfigException;
    
    /**
     * Returns the period of time (in milliseconds) to wait between the removal of old entries from the cache.
     * 
     * @return the cache tidy interval
     */
    public long getCacheTidyInterval();
    
}
