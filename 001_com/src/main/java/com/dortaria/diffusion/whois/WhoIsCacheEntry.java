package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * Class representing a cache entry.
 * <P>
 * Entries are maintained as follows:
 * <OL>
 * <LI>The <i>last access time</i> of the entry is set when the entry is either created or when
 *     it is retrieved for use by the calling client and a reference returned.</LI>
 * <LI>When the cardinality of the cache map has exceeded the maximum the entries are ordered
 *     by their last access times and the oldest are removed.</LI>
 * <LI>Entries whose last access time is older than the retention period are removed.</LI>
 * </OL>
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 * 
 */
final class WhoIsCacheEntry implements Comparable<WhoIsCacheEntry> {
	/**
	 * The IP address of the request.
	 */
	private String theAddress;

	/**
	 * The timestamp at which the request entry has been used.
	 */
	private long theLastAccessTime;
	
	/**
	 * The {@link WhoIsDetails} result.
	 */
	private WhoIsDetails theDetails;
	
	/**
	 * Constructor
	 * 
	 * @param anAddress  The address of the whois entry as IP address in dotted notation
	 * @param aDetails   The {@link WhoIsDetails} entry
	 */
	WhoIsCacheEntry(final String anAddress, final WhoIsDetails aDetails) {
		theAddress = anAddress;
		theDetails = aDetails;
		// Creation counts as an access, so a new entry cannot expire before the retention period
		// has passed.
		reset();
	}

	/**
	 * Sets (or resets) the last access time to now.
	 */
	void reset() {
		theLastAccessTime = TimeService.getCurrentTimeMillis();
	}
	
	/**
	 * @param aRetention The requested retention time as a millisecond value.
	 * @return true if the cache entry has expired 
	 */
	boolean hasExpired(long aRetention) {
		// The test is strictly greater than. An entry accessed at T with a retention of 60000
		// expires from T+60001.
		return TimeService.getCurrentTimeMillis() > (theLastAccessTime + aRetention);
	}
	
	/**
	 * Get the value of the lastAccessTime property.
	 * 
	 * @return the last access time.
	 */
	long getLastAccessTime() {
		return theLastAccessTime;
	}

	/**
	 * Set a new value of the lastAccessTime property.
	 * 
	 * @param aLastAccessTime	
	 *			the timestamp of the last access of the cache entry.
	 */
	void setLastAccessTime(long aLastAccessTime) {
		theLastAccessTime = aLastAccessTime;
	}

	/**
	 * @return the address
	 */
	String getAddress() {
		return theAddress;
	}

	/**
	 * @return the details
	 */
	WhoIsDetails getDetails() {
		return theDetails;
	}
	
	/**
	 * The entries are sorted by the last access time.
	 */
	@Override
	public int compareTo(WhoIsCacheEntry o) {
		// Explicit comparisons avoid casting a long difference to an int, which could truncate and
		// give the wrong sign.
		if(theLastAccessTime < o.theLastAccessTime) {
			return -1;
		} else if(theLastAccessTime > o.theLastAccessTime) {
			return 1;
		}
		
		return 0;
	}
	
	@Override
	public String toString() {
		// Delegates to the details, so the result follows their resolved-name fallback chain.
		return theDetails.toString();
	}
}
