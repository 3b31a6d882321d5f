/*
 * Holds snapshots waiting to be sent: at most one start-up snapshot in its own field, and a
 * bounded FIFO deque of periodic ones, with every non-private method synchronized on the instance.
 * add and remove dispatch on the sample snapshot type and return the next snapshot to send, where
 * the start-up one takes precedence over the queue head. Any other type throws
 * IllegalStateException.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.ArrayDeque;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A cache of snapshots that are waiting to be sent. When the limit is
 * reached, the oldest periodic snapshot is dropped. The start-up snapshot is
 * kept separately from the periodic snapshots.
 */
@ThreadSafe
final class UsageProviderSnapshotCache {
    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderSnapshotCache.class);

    private static final String CACHE_SIZE_PROPERTY =
        "diffusion.usage.provider.snapshot.cache.size";

    private static final int DEFAULT_CACHE_SIZE = 50;

    /**
     * Read once at class load from the system property, with 50 passed as the fallback.
     */
    private static final int MAXIMUM_QUEUE_SIZE =
        ConfigurationUtils.getIntegerSystemProperty(
            CACHE_SIZE_PROPERTY, DEFAULT_CACHE_SIZE);

    private final ArrayDeque<UsageSnapshot> theQueue;

    private final int theQueueSize;

    @GuardedBy("this")
    private UsageSnapshot theStartUpSnapshot = null;

    UsageProviderSnapshotCache() {
        this(MAXIMUM_QUEUE_SIZE);
    }

    UsageProviderSnapshotCache(int size) {
        theQueue = new ArrayDeque<>(size + 1);
        theQueueSize = size;
    }

    synchronized UsageSnapshot add(UsageSnapshot newSnapshot) {
        switch (newSnapshot
            .getSampleSnapshot()
            .getSampleSnapshotType()) {

            case SNAPSHOT_PERIODIC:
                // A snapshot already queued (by equals) is not queued twice; the call just returns
                // the current next snapshot.
                if (!theQueue.contains(newSnapshot)) {
                    // With size 50, a 51st distinct periodic snapshot logs a warning and evicts
                    // the oldest, keeping the queue at 50.
                    if (theQueue.size() >= theQueueSize) {
                        LOG.warn("USAGE_PROVIDER_SNAPSHOT_CACHE_FULL");
                        theQueue.removeFirst();
                    }

                    theQueue.addLast(newSnapshot);
                }

                return getNext();

            case SNAPSHOT_START_UP:
                // A later start-up snapshot replaces any earlier one.
                theStartUpSnapshot = newSnapshot;
                return newSnapshot;

            default:
                throw new IllegalStateException("Invalid snapshot type");
        }
    }

    /**
     * Gets the snapshot that is at the top of the cache.
     * @return the next snapshot in the queue.
     */
    synchronized UsageSnapshot next() {
        return getNext();
    }

    synchronized UsageSnapshot remove(UsageSnapshot snapshot) {
        switch (snapshot
            .getSampleSnapshot()
            .getSampleSnapshotType()) {

            case SNAPSHOT_PERIODIC:
                theQueue.removeFirstOccurrence(snapshot);
                return getNext();

            case SNAPSHOT_START_UP:
                theStartUpSnapshot = null;
                return getNext();

            default:
                throw new IllegalStateException("Invalid snapshot type");
        }

    }

    synchronized int size() {
        // A start-up snapshot plus three periodic ones reports 4.
        int size = theStartUpSnapshot == null ? 0 : 1;
        size += theQueue.size();

        return size;
    }

    @GuardedBy("caller")
    private UsageSnapshot getNext() {
        // Null when both are empty, as peekFirst returns null on an empty deque.
        if (theStartUpSnapshot != null) {
            return theStartUpSnapshot;
        }

        return theQueue.peekFirst();
    }
}
