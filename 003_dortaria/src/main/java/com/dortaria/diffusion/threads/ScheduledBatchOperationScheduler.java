package com.dortaria.diffusion.threads;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link OperationScheduler} that splits the list of items
 * into batches over several runs, using the same thread.
 * 
 * <p>The interleaving can be used to reduce the total time used by the server
 * if there are many items to process in one batch, but better for average
 * latency and concurrency to interleave other jobs in the same thread pool.
 * 
 * <p>Equally since the worst case latency is incurred if one of the elements
 * in the batch requests the maximum allowed processing time, it prevents 
 * unnecessary waiting by jumping on to the next impatient client sooner. 
 * 
 * <p>{@link DirectOperationScheduler} is the same as setting the initial batch
 * size to be larger than the collection to process.
 * 
 * <p>{@link ParallelBatchOperationScheduler} comes into its own with much
 * larger collections, for example with thousands of requests to process.
 * 
 * <p>Setting the initial batch to small initially protects the hot path latency.
 * If the initial batch is larger than the size of most collections, then this
 * class devolves to essentially the same behaviour as 
 * {@link DirectOperationScheduler}
 *
 */
@Immutable
public class ScheduledBatchOperationScheduler implements OperationScheduler {
    
    /**
     * Logger.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(ScheduledBatchOperationScheduler.class);
    
    /**
     * The first batch is processed inline, with the understanding that the
     * caller probably wants to limit the amount of time spent in its own
     * thread.
     */
    private final int initialBatchSize;
    
    /**
     * Any further items are processed in batches of this size, one per run. 
     */
    private final int delayedBatchSize;
    
    /**
     * The number of milliseconds to wait before next batch.
     */
    private final long delayMillis;
    
    /**
     * The executor to use for the delayed batches.
     */
    private final ScheduledExecutorService executor;
    
    /**
     * Construct an operation scheduler.
     * @param executor The executor to use for batch processing.
     * @param initialBatchSize The number of operations to process inline,
     *        must be nonnegative.  If zero then there is no inline processing.
     * @param delayedBatchSize The number of operations to process in subsequent
     *        batches, must be positive.
     * @param delayMillis The number of milliseconds to wait before the next
     *        batch is processed.  May be zero, in which case it is still run
     *        in a scheduler thread, so that the initial thread is released.
     *        
     */
    public ScheduledBatchOperationScheduler(ScheduledExecutorService executor,
                                            int initialBatchSize,
                                            int delayedBatchSize,
                                            long delayMillis) {
        // Zero means the caller's thread processes nothing, and every item goes to the executor.
        if (initialBatchSize < 0) {
            throw new IllegalArgumentException(
                    "initialBatchSize must not be negative");
        }
        // With a batch size of zero, each delayed run would process nothing and reschedule itself
        // forever.
        if (delayedBatchSize <= 0) {
            throw new IllegalArgumentException(
                    "delayedBatchSize must be positive");
        }
        this.executor = executor;
        this.initialBatchSize = initialBatchSize;
        this.delayedBatchSize = delayedBatchSize;
        this.delayMillis = delayMillis;
    }

    @Override
    public <T> void schedule(Collection<T> items,
                             Operation<T> operation) {
        // The first batch runs inline on the caller's thread. For example, with an initial size of
        // 10, a delayed size of 50 and 200 items, 10 run inline, followed by scheduled runs of 50,
        // 50, 50 and 40.
        schedule(items.iterator(), operation, initialBatchSize);
    }

    /**
     * Processes one batch of items and schedules the next if items remain.
     *
     * @param iter The iterator which may or may not have remaining elements to
     *        process.
     * @param operation The operation to do.
     * @param batchSize The number of items to process on this run.
     * @param <T> The type of element passed to the operation.
     */
    private <T> void schedule(final Iterator<T> iter,
                              final Operation<T> operation,
                              int batchSize) {
        
        // The iterator is shared across runs. The collection must stay unmodified until the last
        // run ends. Only one run is pending at a time, so the iterator is never used concurrently.
        for (int i = 0; i < batchSize && iter.hasNext(); i++) {

            // Get the next item and pass to the operation
            T item = iter.next();
            boolean res = operation.execute(item);
            
            LOG.trace("{}: operation on {} returned {}", 
                    new Object[] {this, item, res});
            
            // Stop immediately (for this run) if an operation returns false.
            if (res == false) {
                // Returning here skips rescheduling, so a false ends processing of all remaining
                // items, not just this run.
                return;
            }
        }
        
        // Reschedule the next batch if items remain.
        if (iter.hasNext()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // An exception from an operation here is held in the discarded
                    // ScheduledFuture, so it silently ends processing of the remaining items.
                    schedule(iter, operation, delayedBatchSize);
                }
            };
            
            try {
                // The delay counts from the end of this run. If scheduling is rejected, the
                // remaining items are never processed, and the caller is not told.
                executor.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // This seems to happen during shutdown.
                LOG.debug("{}: failed to schedule next batch, assume shutdown", this);
            }
            
        }
    }
}
