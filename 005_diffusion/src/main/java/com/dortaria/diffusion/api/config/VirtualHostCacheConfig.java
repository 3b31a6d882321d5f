package com.dortaria.diffusion.api.config;

/**
 * Virtual host cache configuration.
 * 
 */
public interface VirtualHostCacheConfig extends Config
{
    /**
     * @param limit
     *            the maximum size of a file to be included in the cache, or -1
     *            for no limit.
     * @throws ConfigException
     *             If invalid.
     */
    public void setFileSizeLimit(int limit) throws ConfigException;

    /**
     * @return the maximum size of a file to be included in the cache, or -1 for
     *         no limit.
     */
    public int getFileSizeLimit();

    /**
     * @param limit
     *            the maximum size of a cache, in 1k blocks. A limit of -1
     *            indicates no limit.
     * @throws ConfigException
     *             If invalid.
     */
    public void setCacheSizeLimit(int limit) throws ConfigException;

    /**
     * @return the maximum size of a cache, in 1k blocks. A limit of -1
     *         indicates no limit.
     */
    public int getCacheSizeLimit();

    /**
     * @param lifeTime
     *            the number of milliseconds a file can live in the cache.
     * @throws ConfigException
     *             If invalid.
     */
    public void setFileLifeTime(long lifeTime) throws ConfigException;

    /**
     * @return the number of milliseconds a file can live in the cache.
     */
    public long getFileLifeTime();

    /**
     * Enables/Disables Cache Debug.
     * 
     * @param debug
     *            Enable Cache Debugging
     * @throws ConfigException
     *             if invalid
     */
    public void setDebug(boolean debug) throws ConfigException;

    /**
     * @return enabled status of Cache Debugging.
     */
    public boolean isDebug();
}
