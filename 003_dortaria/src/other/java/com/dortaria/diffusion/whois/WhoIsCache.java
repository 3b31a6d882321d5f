package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WhoIs Cache
 */
public final class WhoIsCache implements RunnableTask
{

    // == Class Members ===========================================================================

    // The logger
    private static final Logger LOG = LoggerFactory.getLogger(WhoIsCache.class);

    // == Private Members =========================================================================

    private int theMaximum = 0;
    private long theRetention = 0L;
    private final ScheduledExecutorService theScheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> theFuture;
    private Map<String, WhoIsCacheEntry> theCache = new HashMap<>();

    // == Constructors & Finalization =============================================================

    public WhoIsCache(WhoIsConfig config)
    {
        // A zero maximum disables size tidying, and zero retention disables expiry. If both are
        // zero, no tidy task is scheduled.
        theMaximum = config.getCacheMaximumSize();
        theRetention = config.getCacheRetentionTime();

        // Schedule tidying (maximums) and removal (retention) check if required
        if (theMaximum > 0 || theRetention > 0L)
        {
            try
            {
                // The tidy interval is in milliseconds and is used for both the first delay and
                // the gap between runs. With a fixed delay, runs never overlap. If scheduling
                // throws, the cache still works but is never tidied.
                theFuture = theScheduler.scheduleWithFixedDelay(
                    this,
                    config.getCacheTidyInterval(),
                    config.getCacheTidyInterval(),
                    TimeUnit.MILLISECONDS);
            }
            catch (Exception ex)
            {
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(
                        I18nUtils.getText("WHOIS_CACHE_TIDY_SCHEDULE_FAILURE"), //$NON-NLS-1$
                        ex);
                }
            }

        }

    }

    // == Public Methods ==========================================================================

    /**
     * Get an entry from the cache.
     *
     * @param address The key to use
     *
     * @return the whois details or null if not in the cache
     */
    public synchronized WhoIsDetails get(String address)
    {
        WhoIsCacheEntry entry = theCache.get(address);
        if (entry != null)
        {
            // Each read refreshes the access time, so retention counts from the last read, not
            // from insertion.
            entry.reset();
            return entry.getDetails();
        }
        return null;
    }

    /**
     * Add an entry to the cache.
     *
     * @param address The key to use
     * @param details The value to add
     */
    public synchronized void put(String address, WhoIsDetails details)
    {
        // Replaces any existing entry, along with its access time.
        theCache.put(address, new WhoIsCacheEntry(address, details));
    }

    /**
     * Attempt to remove an entry based on its key.
     *
     * @param address The key identifying the entry to remove, if it exists
     */
    public synchronized void remove(String address)
    {
        if (theCache.remove(address) != null)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Removed WhoIs entry for '{}' from the cache", address); //$NON-NLS-1$
            }
        }
    }

    /**
     * Stop the cache tidier, if required.
     */
    public void close()
    {
        if (theFuture != null)
        {
            try
            {
                // false lets a tidy run already in progress finish.
                theFuture.cancel(false);
            }
            catch (Throwable ex)
            {
                // This can be safely ignored
            }
        }
        theScheduler.shutdown();
    }

    // == RunnableTask ============================================================================

    /**
     * This method runs on a schedule whenever the cache tidier is present and active. It uses the existing
     * (configured) retention and maximum settings Any violators found at tidy time are removed from the cache.
     */
    @Override
    public void run()
    {
        try
        {
            // Expired entries go first, so they do not trigger a size trim.
            if (theRetention > 0L)
            {
                tidyByAge();
            }

            if (theMaximum > 0)
            {
                tidyBySize();
            }
        }
        catch (Throwable ex)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("WhoIs Cache Tidier Failure", ex); //$NON-NLS-1$
            }
        }
    }

    /**
     * Tidy by retention
     */
    private void tidyByAge()
    {
        Map<String, WhoIsCacheEntry> cache = null;
        synchronized (this)
        {
            // Works on a snapshot so the lock is not held during the scan. Each removal takes the
            // lock again on its own.
            cache = new HashMap<>(theCache);
        }

        for (String key : cache.keySet())
        {
            WhoIsCacheEntry entry = cache.get(key);
            if (entry.hasExpired(theRetention))
            {
                synchronized (this)
                {
                    if (theCache.get(key) == entry)
                    {
                        remove(key);
                    }
                }
            }
        }
    }

    /**
     * Tidy by maximum size
     */
    private void tidyBySize()
    {
        // First find out how many items we are dealing with
        int size = theCache.size();
        // This unlocked read only decides whether to trim.
        if (size > theMaximum)
        {
            Map<String, WhoIsCacheEntry> cache = null;
            synchronized (this)
            {
                cache = new HashMap<>(theCache);
            }
            // Sorted oldest access first. Entries with the same access time compare equal and only
            // one of them is kept, so this set can be smaller than the map.
            Set<WhoIsCacheEntry> sortedEntries = new TreeSet<>(cache.values());
            size = sortedEntries.size();
            if (size > 0)
            {
                // The check comes after each removal, so at least one entry is removed: 7 entries
                // remove the 3 oldest, and 1 entry removes 1. The result can still be above the
                // maximum.
                int numberToRemove = size / 2; // try to remove 50% of what we have
                int numberRemoved = 0;
                for (WhoIsCacheEntry entry : sortedEntries)
                {
                    remove(entry.getAddress());
                    if (++numberRemoved >= numberToRemove)
                    {
                        break;
                    }
                }
            }
        }
    }

}
