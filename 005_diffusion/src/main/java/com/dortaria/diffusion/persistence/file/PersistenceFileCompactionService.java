/*
 * Runs store compaction on an executor whenever the store switches files, keeping at most one pass
 * queued or running at a time. start registers a file-switch listener and submits a first pass.
 * Each pass calls the store's compact and submits itself again while that returns true or while a
 * switch arrived during the pass; otherwise it clears the future so the next switch submits
 * afresh. The future and the pending-request flag are shared under the object monitor, while the
 * volatile stopped flag lets stop end the cycle before it takes the lock. A compaction failure
 * stops the service.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Services compaction requests.
 *
 */
@ThreadSafe
final class PersistenceFileCompactionService {

    private static final Logger LOG = I18nLogger.getLogger(PersistenceFileCompactionService.class);

    private final PersistenceFileStore theStore;
    private final ExecutorService theExecutorService;

    @GuardedBy("this")
    private Future<?> theFuture;
    @GuardedBy("this")
    private boolean isCompactionRequested = false;
    /**
     * Once set it is never cleared, so a stopped service cannot be started again.
     */
    private volatile boolean isStopped = false;

    /**
     * Constructor.
     *
     * @param store
     * @param executorService
     */
    /* package */ PersistenceFileCompactionService(PersistenceFileStore store,
        ExecutorService executorService) {
        theStore = store;
        theExecutorService = executorService;
    }

    /**
     * Start the service.
     */
    public void start() {
        if (isStopped) {
            return;
        }
        // The switch sequence is ignored; each switch only asks for another pass.
        theStore.addListener(sequence -> scheduleCompaction());
        scheduleCompaction();
    }

    private void scheduleCompaction() {
        synchronized (this) {
            // At most one compaction is queued or running. File switches that arrive meanwhile are
            // recorded, so the current pass resubmits itself even if it found nothing to do.
            if (theFuture == null) {
                theFuture = theExecutorService.submit(this::runCompaction);
            }
            else {
                isCompactionRequested = true;
            }
        }
    }

    /**
     * Stop the service.
     */
    public void stop() {
        isStopped = true;
        synchronized (this) {
            final Future<?> future = theFuture;
            if (future != null) {
                future.cancel(true);
                theFuture = null;
            }
        }
    }

    /**
     * Run a compaction, rescheduling while there is more to compact.
     */
    /* package */ void runCompaction() {
        if (isStopped) {
            return;
        }
        try {
            // compact also returns true before the store is restored, so passes keep resubmitting
            // until restore completes.
            if (theStore.compact()) {
                synchronized (this) {
                    theFuture = theExecutorService.submit(this::runCompaction);
                }
            }
            else {
                synchronized (this) {
                    if (isCompactionRequested) {
                        isCompactionRequested = false;
                        theFuture = theExecutorService.submit(this::runCompaction);
                    }
                    else {
                        theFuture = null;
                    }
                }
            }
        }
        catch (PersistenceException ex) {
            // A closed store makes compact fail, which is expected at shutdown and so is only
            // traced.
            if (theStore.isClosed()) {
                LOG.trace("Persistence Compaction Service stopping due to store closure");
            }
            else {
                LOG.error("PERSISTENCE_COMPACTION_FAILURE", ex);
            }
            stop();
        }
    }

}
