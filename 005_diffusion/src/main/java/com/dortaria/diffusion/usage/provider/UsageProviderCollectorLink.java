package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.dortaria.diffusion.utils.TimeUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link UsageProviderLink} that delivers snapshots to a
 * collection of collectors for the Usage service.
 * <P>
 * The snapshots are cached. If a snapshot is not acknowledged before there is
 * a disconnection, it is sent on reconnection.
 * <P>
 * The class maintains a grace period - the time before a snapshot is
 * acknowledged which must not be exceeded.
 *
 */
@ThreadSafe
class UsageProviderCollectorLink
    implements UsageProviderLink, UsageProviderCollectorListener {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderCollectorLink.class);

    private final UsageProviderCollectorsFactory theCollectorsFactory;
    private List<UsageProviderCollector> theCollectors;
    private final UsageProviderSnapshotCache theCache;
    private final UsageProviderGraceChecker theGraceChecker;
    private final UsageProviderBackoffPolicy theBackoffPolicy;
    @GuardedBy("this") private int theCollectorIndex;
    @GuardedBy("this") private UsageProviderCollector theCurrentCollector;
    @GuardedBy("this")
    private final AtomicBoolean isCollectorConnected = new AtomicBoolean(false);
    @GuardedBy("this")
    private final AtomicBoolean thisIsRunning = new AtomicBoolean(false);
    @GuardedBy("this") private boolean thisIsClosing;
    @GuardedBy("this") private UsageProviderThread theProviderThread;

    /**
     * Constructor.
     *
     * @param collectorsFactory {@link UsageProviderCollectorsFactory}
     * @param cache {@link UsageProviderSnapshotCache}
     * @param graceChecker {@link UsageProviderGraceChecker}
     * @param backoffPolicy {@link UsageProviderBackoffPolicy}
     */
    UsageProviderCollectorLink(UsageProviderCollectorsFactory collectorsFactory,
                               UsageProviderSnapshotCache cache,
                               UsageProviderGraceChecker graceChecker,
                               UsageProviderBackoffPolicy backoffPolicy) {
        theCollectorIndex = 0;
        isCollectorConnected.set(false);
        thisIsRunning.set(false);
        thisIsClosing = false;
        theProviderThread = null;
        theCollectorsFactory = collectorsFactory;
        theCache = cache;
        theGraceChecker = graceChecker;
        theBackoffPolicy = backoffPolicy;
    }

    @Override
    public final synchronized void start() {
        // The provider thread is created first because the factory hands it to every collector to
        // run session callbacks on. An empty collector list makes get(0) throw, so start needs at
        // least one configured collector.
        theProviderThread = new UsageProviderThreadImpl();
        theCollectors = Collections.unmodifiableList(
            theCollectorsFactory.createCollectors(this, theProviderThread));
        theCurrentCollector = theCollectors.get(0);
        theGraceChecker.startChecking();
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        // The snapshot is cached before the lock and before any state check, so it is kept even
        // while closing or before a collector is connected.
        theCache.add(snapshot);
        synchronized (this) {
            if (!thisIsClosing) {
                // The first snapshot opens the session lazily. Later snapshots are sent only while
                // connected; otherwise they wait in the cache until collectorActive calls sendAll.
                if (thisIsRunning.compareAndSet(false, true)) {
                    theCurrentCollector.openSession();
                }
                else if (isCollectorConnected.get()) {
                    theCurrentCollector.sendAll();
                }
            }
        }
        // The result completes at once and does not wait for any acknowledgement.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public final synchronized void collectorActive(int index) {
        // Collector ids are list indexes, so a late notice from a collector that is no longer
        // current is only logged.
        if (index == theCollectorIndex) {
            //connected to current collector
            theGraceChecker.stopChecking();
            theBackoffPolicy.reset();
            isCollectorConnected.set(true);
            theCurrentCollector.sendAll();
        }
        else {
            LOG.debug(
                "Collector active notified for collector that is not current");
        }
    }

    @Override
    public final synchronized void collectorLost(int index, String message) {
        // Losses reported during close are ignored so that no retry or switch starts.
        if (thisIsClosing) {
            return;
        }
        if (index == theCollectorIndex) {
            if (thisIsRunning.get()) {
                // The grace period restarts on loss. startChecking has no effect if checking is
                // already under way, so the original start time is kept.
                theGraceChecker.startChecking();
                isCollectorConnected.set(false);
                final long backoff = theBackoffPolicy.nextBackoff();
                // a backoff of -1 means move on to the next collector
                if (backoff == -1L) {
                    //time to switch
                    theCollectorIndex =
                        (theCollectorIndex < theCollectors.size() - 1)
                        ?
                        theCollectorIndex + 1
                        :
                        0;

                    // The index wraps round; with three collectors it goes 0, 1, 2, 0.
                    theCurrentCollector = theCollectors.get(theCollectorIndex);
                    theBackoffPolicy.reset();
                    theCurrentCollector.openSession();
                }
                else {
                    final String timeString =
                        TimeUtils.millisecondsToTimeString(backoff * 1000L);
                    LOG.info("USAGE_PROVIDER_RETRYING",
                             theCurrentCollector, timeString);
                    theCurrentCollector.scheduleOpenSession(backoff);
                }
            }
        }
        else {
            LOG.debug(
                "Collector lost notified for collector that is not current");
        }
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        // The grace checker is closed before the lock is taken, on every call.
        theGraceChecker.close();
        synchronized (this) {
            // Only the first close does anything; later calls get a completed future.
            if (!thisIsClosing) {
                thisIsClosing = true;
                // If no snapshot was ever sent, no session was opened: the final snapshot is not
                // sent and the provider thread, if started, is closed at once.
                if (thisIsRunning.compareAndSet(true, false)) {
                    if (isCollectorConnected.get()) {
                        final CompletableFuture<Void> cf =
                            theCurrentCollector.close(snapshot);
                        // The provider thread is closed only once the collector's close completes,
                        // whether it succeeds or fails.
                        cf.whenComplete((r, ex) -> closeThread());
                        return cf;
                    }
                    //else connection lost -
                    // don't wait for acknowledgement - just close
                    closeThread();
                }
                else if (theProviderThread != null) {
                    closeThread();
                }
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    private void closeThread() {
        theProviderThread.close();
    }
}
