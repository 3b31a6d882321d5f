package com.dortaria.diffusion.webserver.services.fileservice.cache;

import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.webserver.services.fileservice.VirtualHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Maintain a cache of files. Files are added to the cache as they are served.
 * Entries that have not been accessed within the configured file lifetime
 * are purged periodically.
 */
@ThreadSafe
public final class Cache {
    
    private static final Logger LOG = I18nLogger.getLogger(Cache.class);
    
    private final VirtualHost theVirtualHost;
    private final VirtualHostCacheConfig theConfig;
    
    // Initial entry point for cached files
    @GuardedBy("this")
    private final Map<String, CacheEntry> theCache = new HashMap<>();
    
    /*
     * Store the total file size in bytes.
     */
    @GuardedBy("this")
    private int theMemorySize;


    /**
     * Constructor.
     * 
     * @param virtualHost context for virtual host.
     * @param config configuration parameters for virtual host.
     * @param backgroundThreadPool thread pool to perform asynchronous work.
     */
    @SuppressWarnings("ReturnValueIgnored")
    public Cache(VirtualHost virtualHost, VirtualHostCacheConfig config, ScheduledExecutorService backgroundThreadPool) {
        theVirtualHost = virtualHost;
        theConfig = config;
        theMemorySize = 0;
        final long fileLifeTime = config.getFileLifeTime();
        // A non-positive lifetime schedules no purge, so entries stay until clear() or a change
        // check removes them. The period equals the lifetime, so an entry can outlive it. With
        // 60000 ms, an entry accessed 1 s after a purge survives the purge at 60 s and is removed
        // at 120 s.
        if (fileLifeTime > 0) { // otherwise entries are never purged
            backgroundThreadPool.scheduleAtFixedRate(this::purgeExpiredEntries, 
                                                     fileLifeTime, 
                                                     fileLifeTime, 
                                                     TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * The configured debug flag gates trace logging in addition to the logger level.
     */
    private boolean isDebug() {
        return theConfig.isDebug();
    }
    
     /**
      * @return the size of the cache, in Bytes
      */
    public synchronized int getSize() {
        return theMemorySize;
    }
    
    /**
     * @return the number of objects in the cache
     */
    public synchronized int getNumberOfEntries() {
        return theCache.size();
    }
    
    /**
     * Remove all previously cached entries.
     */
    public void clear() {
        // Only the map and size update need the lock. Logging runs outside it.
        synchronized (this) {
            theCache.clear();
            theMemorySize = 0;
        }
        if (isDebug() && LOG.isTraceEnabled()) {
            LOG.trace("VirtualHost cache [{}] cleared.", theVirtualHost.getName());
        }
    }

    /**
     * Puts an entry in the cache, clobbering any existing entry.
     * 
     * @param key key.
     * @param cacheEntry the cache entry.
     */
    public synchronized void putEntry(String key, final CacheEntry cacheEntry) {
        final CacheEntry previous = theCache.put(key, cacheEntry);
        if (previous != null) {
            theMemorySize -= previous.getFileSize();
        }
        theMemorySize += cacheEntry.getFileSize();
        if (isDebug() && LOG.isTraceEnabled()) {
            LOG.trace("VirtualHost cache [{}] added {}.", theVirtualHost.getName(), cacheEntry.getFile());
        }
    }
    
    /**
     * Returns the cached entry, or null if it can not be found.
     * Unless the virtual host is static, an entry whose file has changed
     * is removed from the cache and null is returned.
     * 
     * @param key key
     * @return the cached entry, or null.
     */
    public CacheEntry getEntry(String key) {
        final CacheEntry entry;
        // Only the lookup holds the lock. hasChanged() touches the file system, so it runs
        // unlocked.
        synchronized (this) {
            entry = theCache.get(key);
        }        
                
        if (entry != null) {
            // Static hosts skip the modification check, so a changed file keeps being served from
            // the cache until it expires or the cache is cleared.
            if (theVirtualHost.isStatic() || !entry.hasChanged()) {
                if (isDebug() && LOG.isTraceEnabled()) {
                    LOG.trace("VirtualHost cache [{}] fetched {}.", theVirtualHost.getName(), key);
                }
                // Refreshing the access time defers this entry's purge.
                entry.setLastTimeAccessed();
                return entry;
            } else {
                removeEntry(key);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Remove the entry from the cache.
     *
     * @param key key of file
     */
    private synchronized void removeEntry(String key) {
        final CacheEntry entry = theCache.remove(key);
        if (entry != null) {
            if (isDebug() && LOG.isTraceEnabled()) {
                LOG.trace("VirtualHost cache [{}] removed {}.", theVirtualHost.getName(), entry.getFile());
            }
            
            theMemorySize -= entry.getFileSize();
        }
    }
    
    /**
     * Purge the cache of all old entries. Entries are considered old if they 
     * have not been accessed within the file lifetime specified in the configuration.
     */
    private synchronized void purgeExpiredEntries() {
        final Iterator<Map.Entry<String, CacheEntry>> i = theCache.entrySet().iterator();
        
        // Entries last accessed before this instant are removed. With a lifetime of 60000 and a
        // current time of 1000000, expiry is 940000. An entry accessed at 939999 goes, and one
        // accessed at 940000 stays.
        final long expiry = SystemTime.currentTimeMillis() - theConfig.getFileLifeTime();
        
        while (i.hasNext()) {
            final Map.Entry<String, CacheEntry> entry = i.next();
            final CacheEntry value = entry.getValue();
            if (value.getLastTimeAccessed() < expiry) {
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the map.
                i.remove();
                if (isDebug() && LOG.isTraceEnabled()) {
                    LOG.trace("VirtualHost cache [{}] expired {}.", theVirtualHost.getName(), entry.getKey());
                }
                theMemorySize -= value.getFileSize();
            }
        }
    }
    
}
