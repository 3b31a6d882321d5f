/*
 * Pairs a cached WhoIs result with the time it was last stored or read. The cache's get() calls
 * reset() to refresh that time, tidyByAge() evicts entries through hasExpired(), and tidyBySize()
 * sorts entries by compareTo() so the least recently used are removed first.
 */
package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * An Entry in the WhoIs Cache.
 */
final class WhoIsCacheEntry implements Comparable<WhoIsCacheEntry>
{

    // == Private Members =========================================================================

    private String theAddress;
    private long theLastAccessTime;
    private WhoIsDetails theDetails;

    // == Constructors & Finalization =============================================================

    WhoIsCacheEntry(String address, WhoIsDetails details)
    {
        theAddress = address;
        theDetails = details;
        // A new entry starts its age from construction, so an entry that is never read still
        // expires.
        reset();
    }

    // == Public Methods ==========================================================================

    void reset()
    {
        theLastAccessTime = System.currentTimeMillis();
    }

    boolean hasExpired(long retention)
    {
        // For example, with a last access at 1000 ms and a retention of 500 ms, the entry expires
        // only once the clock passes 1500; at exactly 1500 it is still kept.
        return System.currentTimeMillis() > theLastAccessTime + retention;
    }

    long getLastAccessTime()
    {
        return theLastAccessTime;
    }

    void setLastAccessTime(long lastAccessTime)
    {
        theLastAccessTime = lastAccessTime;
    }

    String getAddress()
    {
        return theAddress;
    }

    WhoIsDetails getDetails()
    {
        return theDetails;
    }

    // == Object Methods ==========================================================================

    @Override
    public int compareTo(WhoIsCacheEntry o)
    {
        // Orders entries by ascending last access time, so iteration visits the oldest first.
        if (theLastAccessTime < o.theLastAccessTime)
        {
            return -1;
        }
        else if (theLastAccessTime > o.theLastAccessTime)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return theDetails.toString();
    }

}
