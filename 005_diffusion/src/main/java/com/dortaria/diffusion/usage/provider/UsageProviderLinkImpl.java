/*
 * Delivers usage snapshots through one collector at a time, chosen from a list built by the
 * factory, and fails over round robin when the backoff policy gives up on the current one. start
 * must run first: it creates the shared provider thread and the collectors, picks collector 0 and
 * starts grace checking. The first sendSnapshot opens a session. Collectors then report back
 * through collectorActive and collectorLost, which stop or restart grace checking and drive
 * reconnects. close ends the session, passing a final snapshot to the collector if it is
 * connected, and then shuts the thread.
 */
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
 * Implementation of {@link UsageProviderLink}.
 *
 */
@ThreadSafe
final class UsageProviderLinkImpl
        implements UsageProviderLink, UsageProviderCollectorListener {

    private static final Logger LOG = I18nLogger.getLogger(UsageProviderLinkImpl.class);

    /**
     * The Usage collector factories.
     */
    private final UsageProviderCollectorsFactory theCollectorsFactory;

    /**
     * The collectors to use.
     */
    private List<UsageProviderCollector> theCollectors;

    /**
     * The usage snapshot cache.
     */
    private final UsageProviderSnapshotCache theCache;

    /**
     * The graceperiod checker to use.
     */
    private final UsageProviderGraceChecker theGraceChecker;

    /**
     * The usage collector backoff policy.
     */
    private final UsageProviderBackoffPolicy theBackoffPolicy;

    /**
     * The collector in use.
     */
    @GuardedBy("this")
    private int theCollectorIndex = 0;

    /**
     * The current collector.
     */
    @GuardedBy("this")
    private UsageProviderCollector theCurrentCollector;

    /**
     * Is the current collector connected.
     */
    @GuardedBy("this")
    private final AtomicBoolean isCollectorConnected = new AtomicBoolean(false);

    /**
     * Is the link running?
     */
    @GuardedBy("this")
    private final AtomicBoolean thisIsRunning = new AtomicBoolean(false);

    /**
     * Is the link closing?
     */
    @GuardedBy("this")
    private boolean thisIsClosing = false;

    /**
     * The thread used by the link and its collectors.
     */
    @GuardedBy("this")
    private UsageProviderThread theProviderThread = null;


    /**
     * Constructor.
     */
    UsageProviderLinkImpl(
            UsageProviderCollectorsFactory collectorsFactory,
            UsageProviderSnapshotCache cache,
            UsageProviderGraceChecker graceChecker,
            UsageProviderBackoffPolicy backoffPolicy) {
        this.theCollectorsFactory = collectorsFactory;
        this.theCache = cache;
        this.theGraceChecker = graceChecker;
        this.theBackoffPolicy = backoffPolicy;
    }

    @Override
    public synchronized void start() {
        this.theProviderThread = new UsageProviderThreadImpl();
        this.theCollectors = Collections.unmodifiableList(theCollectorsFactory.createCollectors(this, theProviderThread));
        // The factory must return at least one collector, or get(0) throws
        // IndexOutOfBoundsException; sendSnapshot and collectorLost use theCurrentCollector, so
        // they depend on this having run.
        this.theCurrentCollector = this.theCollectors.get(0);
        this.theGraceChecker.startChecking();
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot snapshot) {
        // The snapshot goes into the cache before the lock is taken, even while closing, so it is
        // stored whatever happens below.
        theCache.add(snapshot);
        synchronized (this) {
            if (!thisIsClosing) {
                // Start the collection session if it is not running
                if (thisIsRunning.compareAndSet(false, true)) {
                    // Only the first send after start flips running to true and opens the session.
                    // Later sends push everything only once collectorActive has marked the
                    // collector connected; until then they do nothing.
                    theCurrentCollector.openSession();
                }
                else if (isCollectorConnected.get()) {
                    theCurrentCollector.sendAll();
                }
            }
        }
        // Completes at once, so the future says nothing about whether a collector delivered the
        // snapshot.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public synchronized void collectorActive(int index) {
        // Callbacks carry the collector's index; one from a collector that failover has replaced
        // is ignored and only logged.
        if (index == theCollectorIndex) {
            theGraceChecker.stopChecking();
            theBackoffPolicy.reset();
            isCollectorConnected.set(true);
            theCurrentCollector.sendAll();
        }
        else {
            LOG.debug("Collector active notified for collector that is not current");
        }
    }

    @Override
    public synchronized void collectorLost(int index, String message) {

        // Losses reported while closing must not restart grace checking or trigger reconnects.
        if (thisIsClosing) {
            return;
        }

        if (index == theCollectorIndex) {
            if (thisIsRunning.get()) {
                theGraceChecker.startChecking();
                isCollectorConnected.set(false);
                final long backoff = theBackoffPolicy.nextBackoff();
                // -1 means the policy has given up on this collector. The index moves to the next
                // one and wraps, so with three collectors index 2 goes to 0; with one collector,
                // the same collector is reopened with a fresh backoff.
                if (backoff == -1) {
                    // Switch over to the next collector
                    this.theCollectorIndex = this.theCollectorIndex < this.theCollectors.size() - 1? this.theCollectorIndex + 1 : 0;
                    this.theCurrentCollector = this.theCollectors.get(theCollectorIndex);
                    theBackoffPolicy.reset();
                    theCurrentCollector.openSession();
                }
                else {
                    // The backoff is multiplied by 1000 only for the log, so it is treated as
                    // seconds: a backoff of 5 is shown as 5000 milliseconds, while
                    // scheduleOpenSession receives 5.
                    String timeString = TimeUtils.millisecondsToTimeString(backoff * 1000);
                    LOG.info("USAGE_PROVIDER_RETRYING", theCurrentCollector, timeString);
                    theCurrentCollector.scheduleOpenSession(backoff);
                }
            }
        }
        else {
            LOG.debug("Collector lost notified for collector that is not current");
        }
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot snapshot) {
        // Runs on every call, outside the lock, including repeated closes.
        theGraceChecker.close();
        synchronized (this) {
            if (!thisIsClosing) {
                thisIsClosing = true;

                if (thisIsRunning.compareAndSet(true, false)) {
                    if (isCollectorConnected.get()) {
                        final CompletableFuture<Void> cf = theCurrentCollector.close(snapshot);
                        // The thread is shut only after the collector's close finishes, whether it
                        // succeeds or fails, because the collectors use that thread.
                        cf.whenComplete((r, ex) -> closeThread());
                        return cf;
                    }
                    else {
                        closeThread();
                        return CompletableFuture.completedFuture(null);
                    }

                }
                else {
                    // No collection session has been started, but the thread from start still
                    // needs closing
                    if (theProviderThread != null) {
                        // A close before start finds no thread and skips this.
                        closeThread();
                    }
                    return CompletableFuture.completedFuture(null);
                }
            }

            // Prev close already called
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Shuts down the thread used by the link and its collectors.
     */
    private void closeThread() {
        theProviderThread.close();
    }
}
