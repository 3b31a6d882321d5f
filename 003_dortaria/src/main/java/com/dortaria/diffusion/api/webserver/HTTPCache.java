package com.dortaria.diffusion.api.webserver;

/**
 * Interface to a HTTPCache
 *
 * @see HTTPCache in the config package
 */
public interface HTTPCache
{
    /**
     * Return the maximum cache size in bytes.
     */
    int getCacheSizeLimit();

    /**
     * Return the maximum values that should be stored in the cache in bytes.
     *
     * If set to zero files of any size will be cached.
     *
     * @return the maximum file size that can be stored or 0 for no limit.
     */
    int getFileSizeLimit();

    /**
     * Returns the file life time in seconds.
     *
     * This is how long (in seconds) to cache files before reloading
     * from disc. Note that a value of 0 means never expire files.
     *
     * @return the file life time in seconds.
     */
    long getFileLifeTime();

    /**
     * Returns true if the cache is in debugging mode.
     *
     * When in debugging mode the cache will output debugging messages into
     * the log file.
     *
     * @return <code>true</code> if the cache is in debugging mode.
     */
    boolean isDebug();

    /**
     * Returns the size of the cache in bytes.
     *
     * @return the size of the cache in bytes.
     */
    int getSize();

    /**
     * Returns the number of entries in the cache.
     *
     * @return the number of entries in the cache.
     */
    int getNumberOfEntries();


    /**
     * Clears all the entries out of the cache.
     */
    void clear();
}
