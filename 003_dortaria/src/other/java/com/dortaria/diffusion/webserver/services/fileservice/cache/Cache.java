package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.webserver.HTTPCache;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache.
 */
public final class Cache implements RunnableTask, HTTPCache {

    /**
     * Entries are keyed by canonical path and gzip flag; run() removes entries that have been idle
     * longer than the file lifetime.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Cache.class);

    /**
     * Virtual Host
     */
    private final VirtualHost theVirtualHost;

    /**
     * Cache options
     */
    private final VirtualHostCacheConfig theConfig;

    /**
     * Cached items
     */
    private HashMap<CacheKey, CacheEntry> theCache;

    /**
     * The memory size
     */
    private int theMemorySize;

    /**
     * @param virtualHost
     *            virtual host
     * @param config
     *            cache configuration
     */
    public Cache(VirtualHost virtualHost, VirtualHostCacheConfig config) {

        theVirtualHost = virtualHost;
        theConfig = config;

        theCache = new HashMap<CacheKey, CacheEntry>();
        theMemorySize = 0;

        // The lifetime is both the purge interval and the idle limit. At 0 or less no purge is
        // scheduled, and entries stay until clear() or until a change is detected.
        final long fileLifeTime = config.getFileLifeTime();
        if (fileLifeTime > 0) {
            try {
                ThreadService.schedule(this, fileLifeTime, fileLifeTime, TimeUnit.MILLISECONDS, true);

            } catch (APIException e) {
                // If scheduling fails the cache still serves entries, only without idle purging.
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("WEBSERVER_UNABLE_TO_START_CACHE_SERVICE"), virtualHost.getName(), e);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.webserver.HTTPCache#getCacheSizeLimit()
     */
    /**
     * The MAX memory size that the cache will use (in bytes). 0 = unlimited
     *
     * @return the max size of the cache in bytes
     */
    @Override
    public int getCacheSizeLimit() {
        return theConfig.getCacheSizeLimit();
    }

    /**
     * The number of ms that the file will stay in the cache before being forced
     * reload
     *
     * @return the file lifetime
     */
    @Override
    public long getFileLifeTime() {
        return theConfig.getFileLifeTime();
    }

    /**
     * The MAX size of a single file that will be added to the cache (in bytes).
     *
     * @return int
     */
    @Override
    public int getFileSizeLimit() {
        return theConfig.getFileSizeLimit();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.webserver.HTTPCache#isDebug()
     */
    /**
     * Is logging on
     *
     * @return isDebug
     */
    @Override
    public boolean isDebug() {
        return theConfig.isDebug();
    }

    /**
     * getSize
     *
     * @return the size of the cache
     */
    @Override
    public synchronized int getSize() {
        return theMemorySize;
    }

    /**
     * getNumberOfEntries
     *
     * @return the number of entries in the cache
     */
    @Override
    public synchronized int getNumberOfEntries() {
        return theCache.size();
    }

    /**
     * clear
     */
    @Override
    public synchronized void clear() {
        theCache.clear();
        theMemorySize = 0;
        if (isDebug() && LOG.isTraceEnabled()) {
            LOG.trace("VirtualHost cache [{}] cleared.", theVirtualHost.getName());
        }
    }

    /**
     * hasEntry
     *
     * @param key
     * @return true if there is an entry for that key.
     */
    private boolean hasEntry(CacheKey key) {
        return theCache.containsKey(key);
    }

    /**
     * putEntry
     *
     * @param cacheEntry
     * @throws IOException
     */
    public synchronized void putEntry(CacheEntry cacheEntry) throws IOException {
        final CacheEntry previous = theCache.put(cacheEntry.getKey(), cacheEntry);
        if (previous != null) {
            theMemorySize -= previous.getFileSize();
        }
        if (isDebug() && LOG.isTraceEnabled()) {
            LOG.trace("VirtualHost cache [{}] added {}.", theVirtualHost.getName(), cacheEntry.getFile());
        }
        // Adds the file length as read from disk at the time the entry is stored.
        theMemorySize += cacheEntry.getFileSize();
    }


    /**
     * getEntry
     *
     * @param canonicalPath
     *            canonical path
     * @param gzipCompress
     *            gzip enabled
     * @return the cache entry
     */
    public synchronized CacheEntry getEntry(String canonicalPath, boolean gzipCompress) {

        // The gzip flag is part of the key, so the compressed and plain forms of one file are
        // separate entries.
        final CacheKey key = new CacheKey(canonicalPath, gzipCompress);
        if (hasEntry(key)) {
            final CacheEntry entry = theCache.get(key);
            assert (entry != null);

            // Not a static file so we need to check to see if it has changed...
            if ((!theVirtualHost.isStatic()) && entry.hasChanged()) {
                // A changed file is dropped and null returned so the caller loads it again. On a
                // static host the file date is never checked here.
                removeEntry(key);
                return null;
            }

            if (theConfig.isDebug() && LOG.isTraceEnabled()) {
                LOG.trace("VirtualHost cache [{}] fetched {}.", theVirtualHost.getName(), canonicalPath);
            }

            // Record the access so the entry is not purged as unused
            entry.setLastTimeAccessed();
            return entry;
        }

        return null;
    }

    /**
     * removeEntry
     *
     * @param key
     */
    private void removeEntry(CacheKey key) {
        final CacheEntry entry = theCache.remove(key);

        if (entry != null) {
            if (isDebug() && LOG.isTraceEnabled()) {
                LOG.trace("VirtualHost cache [{}] removed {}.", theVirtualHost.getName(), entry.getFile());
            }
            theMemorySize -= entry.getFileSize();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public synchronized void run() {
        // Iterate over a copy of the map so that entries can be removed from
        // the cache while iterating.
        final HashMap<CacheKey, CacheEntry> cloneMap = new HashMap<CacheKey, CacheEntry>(theCache);

        for (CacheEntry cacheEntry : cloneMap.values()) {

            // With a lifetime of 60000 ms, an entry last read at time t is removed on the first
            // run after t + 60000. Each read through getEntry moves t forward.
            if ((cacheEntry.getLastTimeAccessed() + getFileLifeTime()) < System.currentTimeMillis()) {
                // File has not been hit recently so let's purge it
                removeEntry(cacheEntry.getKey());
            }
        }
    }

}
