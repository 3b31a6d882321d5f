/*
 * Records whether this node holds partition 0 and reports only real changes to a single delegate.
 * Every method is synchronized, so the flag and delegate change together, and delegate callbacks
 * run while holding the lock. Because setDelegate returns the current state, a late delegate
 * learns it without waiting.
 */
package com.dortaria.diffusion.servers;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Thread-safe {@link RemoteServerClustering} implementation.
 *
 */
@ThreadSafe
public final class RemoteServerClusteringImpl implements RemoteServerClustering {

    @GuardedBy("this")
    private Delegate theDelegate;
    @GuardedBy("this")
    private boolean hasPartition0 = false;

    @Override
    public synchronized boolean setDelegate(Delegate delegate) {
        theDelegate = delegate;
        return hasPartition0;
    }

    @Override
    public synchronized void partition0Gained() {
        // A repeated gain (or loss, below) is ignored, so the delegate sees strictly alternating
        // gained and lost calls.
        if (!hasPartition0) {
            hasPartition0 = true;
            if (theDelegate != null) {
                theDelegate.partition0Gained();
            }
        }
    }

    @Override
    public synchronized void partition0Lost() {
        if (hasPartition0) {
            hasPartition0 = false;
            if (theDelegate != null) {
                theDelegate.partition0Lost();
            }
        }
    }
}
