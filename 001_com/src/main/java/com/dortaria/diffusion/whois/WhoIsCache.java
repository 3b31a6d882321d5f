package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A cache of resolved <i>WhoIs</i> information to avoid excessive
 * subscriber identification lookups.
 * <P>
 * This class is also responsible for maintaining the cache either by size or by age of entry.
 * If a maximum or a retention period is configured a scheduled task runs at regular intervals.
 * Entries not accessed within the retention period are removed, and if the size of the cache
 * has exceeded the maximum the least recently accessed half of the entries is removed.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 * 
 */
public final class WhoIsCache implements RunnableTask {
	/*
	 * Constants for the cache constraints
	 */
	/**
	 * The maximum number of entries before the cache is tidied by size.
	 */
	private int theMaximum = 0;
	/**
	 * The retention period in milliseconds after which unaccessed entries are removed.
	 */
	private long theRetention = 0;
	
	/**
	 * The thread pool used to schedule entity tidying.
	 */
	private final ScheduledExecutorService theScheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * The reference to the tidying task future used for cancellation.
	 */
	private ScheduledFuture<?> theFuture;
	/**
	 * The initial delay in seconds before the first {@link WhoIsCache cache }tidy is run
	 */
	private static final long TIDY_PERIOD_INITIAL_DELAY_SECONDS = 30;
	
	/**
	 * The map of cached results.
	 */
	private Map<String,WhoIsCacheEntry> theCache = 
			new HashMap<String,WhoIsCacheEntry>();
	
	/**
	 * Constructor.
	 */
	public WhoIsCache() {
		theMaximum = DiffusionProperties.getWhoIsCacheMaximum();
		theRetention = DiffusionProperties.getWhoIsCacheRetentionMillis();
		
		// The tidy task is scheduled only if a maximum or a retention period is configured.
		// Otherwise entries are never removed.
		if((theMaximum > 0) || (theRetention > 0)) {
			try {
				// The first run is 30 seconds after creation. After that, the configured interval
				// in seconds separates the end of one run from the start of the next.
				theFuture = theScheduler.scheduleWithFixedDelay(this,
					TIDY_PERIOD_INITIAL_DELAY_SECONDS,
					DiffusionProperties.getWhoIsCacheTidyInterval(), 
					TimeUnit.SECONDS);			
			} catch(Exception ex) {
				Logs.getLogger().warning("Unable to start WhoIs Tidier", ex);
			}
		}
	}
	
	/**
	 * @param anAddress  The entry to look for
	 * @return The {@link WhoIsDetails} or <code>null</code>.
	 */
	public synchronized WhoIsDetails get(String anAddress) {
		WhoIsCacheEntry cacheEntry = theCache.get(anAddress);
		if(cacheEntry != null) {
			// A hit refreshes the access time, so regularly used entries survive both age and size
			// tidying.
			cacheEntry.reset();
			return cacheEntry.getDetails();
		}
		return null;
	}
	
	/**
	 * Cache the details for a resolved <i>whois</i> request.
	 * 
	 * @param anAddress      The IP address used as the key for the entry
	 * @param aWhoIsDetails  The {@link WhoIsDetails} entry
	 */
	public synchronized void put(String anAddress, WhoIsDetails aWhoIsDetails) {
		theCache.put(anAddress, new WhoIsCacheEntry(anAddress, aWhoIsDetails));
	}
	
	/**
	 * Removes the cached details for the given IP address.
	 * 
	 * @param anAddress      The IP address used as the key for the entry to be removed.
	 */
	public synchronized void remove(String anAddress) {
		if(theCache.remove(anAddress) != null) {
			Logs.getLogger().finest("Removed WhoIs entry for " + anAddress + " from the cache");
		}
	}
	
	/**
	 * Closes the cache
	 */
	public void close() {
		if(theFuture != null) {
			try {
				// Passing false lets a tidy run already in progress finish.
				theFuture.cancel(false);
			} catch(Throwable ex) {}
		}
		theScheduler.shutdown();
	}

	/**
	 * Runnable entry point - tidies the cache by age and by size as configured.
	 */
	@Override
	public void run() {
		try {
			// Age tidying runs first, so the size check sees the cache after expired entries are
			// gone.
			if(theRetention > 0) {
				tidyByAge();
			}
			if(theMaximum > 0) {
				tidyBySize();
			}
		} catch(Throwable ex) {
			// Catch anything that is thrown so that the scheduled execution task is not killed
			Logs.getLogger().severe("WhoIs Cache Tidier Failure", ex);
		}
	}
	
	/**
	 * Tidies the cache by age of entry.
	 */
	private void tidyByAge() {
		Map<String,WhoIsCacheEntry> localCache = null;
		synchronized(this) {
			// The snapshot is taken under the lock, and entries are removed one at a time, so gets
			// and puts are not blocked for the whole pass.
			localCache = new HashMap<String,WhoIsCacheEntry>(theCache);			
		}
		for(String aKey : localCache.keySet()) {
			WhoIsCacheEntry entry = localCache.get(aKey);
			if(entry.hasExpired(theRetention)) {
				synchronized(this) {
					if(theCache.get(aKey) == entry) {
						remove(aKey);
					}
				}
			}
		}
}

	/**
	 * Tidies the cache by size. If the cache holds more than the maximum number of entries,
	 * the entries with the lowest access times are removed until half of them have gone.
	 */
	private void tidyBySize() {
		int cacheSize = theCache.size();
		// The size is checked before the snapshot is taken, so entries added after this point are
		// dealt with on a later run.
		if(cacheSize > theMaximum) {
			Map<String,WhoIsCacheEntry> localCache = null;
			synchronized(this) {
				localCache = new HashMap<String,WhoIsCacheEntry>(theCache);			
			}
			// The set is ordered by last access time, oldest first.
			Set<WhoIsCacheEntry> sorted = new TreeSet<WhoIsCacheEntry>(localCache.values());
			
			cacheSize = sorted.size();
			if(cacheSize > 0) {
				// For example, 250 entries give a halfSize of 125, and the 125 least recently
				// accessed entries are removed.
				int halfSize = cacheSize / 2;
				int removed = 0;
				for(WhoIsCacheEntry entry : sorted) {
					remove(entry.getAddress());
					// The count is checked after each removal, so at least one entry is always
					// removed.
					if(++removed >= halfSize) {
						break;
					}
				}
			}
		}
	}
}
