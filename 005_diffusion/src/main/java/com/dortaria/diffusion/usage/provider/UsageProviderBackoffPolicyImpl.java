package com.dortaria.diffusion.usage.provider;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The default {@link UsageProviderBackoffPolicy} which bases the backoff on the initial period,
 * or a provided total time.
 *
 */
@ThreadSafe
public final class UsageProviderBackoffPolicyImpl implements UsageProviderBackoffPolicy {

    private final long theBackoff;
    private final long theTimeout;

    @GuardedBy("this")
    private long theTotalTime;
    @GuardedBy("this")
    private long theNextBackoff;

    /**
     * Constructor.
     * @param backoff the initial backoff
     * @param timeout the total length of time to backoff
     */
    UsageProviderBackoffPolicyImpl(long backoff, long timeout) {
        theTotalTime = 0;
        theBackoff = backoff;
        theNextBackoff = theBackoff;
        theTimeout = timeout;
    }

    @Override
    public synchronized long nextBackoff() {
        // A timeout of zero or less means never give up.
        if (theTimeout > 0) {
            // The total includes the uncapped backoff about to be returned. Once it exceeds the
            // timeout, every call returns -1 until reset.
            theTotalTime += theNextBackoff;
            if (theTotalTime > theTimeout) {
                return -1;
            }
        }

        final long backoff = theNextBackoff;
        // Growth is linear. With backoff 5 and timeout 20, the calls return 5, then 10, then -1
        // (the total reaches 30). Returned values are capped at 1800 seconds.
        theNextBackoff += theBackoff;
        return Math.min(backoff, MAXIMUM_BACKOFF_SECONDS);
    }

    @Override
    public synchronized void reset() {
        theNextBackoff = theBackoff;
        theTotalTime = 0;
    }
}
