package com.dortaria.diffusion.api.config;

/**
 * {@link VirtualHostCacheConfig} represents a cache configuration element that is configured within a virtual host. It is used to associate the details of virtual host cache parameters with a virtual host deployment.
 */
public interface VirtualHostCacheConfig extends Config {
    
    /**
     * Returns the virtual host the cache belongs to.
     * 
     * @return the virtual host
     */
    @Deprecated
    public VirtualHostConfig getVirtualHost();
    
    /**
     * Sets the file size limit (in bytes) for files to be cached. Files greater than this size will not be cached.
     * 
     * @param fileSizeLimit the file size limit
     * 
     * @throws ConfigException
     */
    public void setFileSizeLimit(int fileSizeLimit) throws ConfigException;
    
    /**
     * Returns the file size limit (in bytes) for files to be cached.
     * 
     * @return the file size limit
     */
    public int getFileSizeLimit();
    
    /**
     * Sets the cache size limit (in bytes).
     * 
     * @param cacheSizeLimit the cache size limit
     * 
     * @throws ConfigException
     */
    public void setCacheSizeLimit(int cacheSizeLimit) throws ConfigException;
    
    /**
     * Returns the cache size limit (in bytes).
     * 
     * @return the cache size limit
     */
    public int getCacheSizeLimit();
    
    /**
     * Sets the period of time (in milliseconds) that a file is allowed to remain in the cache before it is removed.
     * 
     * @param fileLifeTime the file life time
     * 
     * @throws ConfigException
     */
    public void setFileLifeTime(long fileLifeTime) throws ConfigException;
    
    /**
     * Returns the period of time (in milliseconds) that a file is allowed to remain in the cache before it is removed.
     * 
     * @return the file life time
     */
    public long getFileLifeTime();
    
    /**
     * Sets the diagnostic debugging of the virtual host cache.
     * 
     * @param debug the diagnostic debugging enabled
     * 
     * @throws ConfigException
     */
    public void setDebug(boolean debug) throws ConfigException;
    
    /**
     * Returns the diagnostic debugging of the virtual host cache.
     * 
     * @return the diagnostic debugging enabled
     */
    public boolean isDebug();
    
}
