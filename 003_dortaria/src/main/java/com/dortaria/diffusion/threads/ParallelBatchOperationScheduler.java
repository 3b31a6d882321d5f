package com.dortaria.diffusion.threads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link OperationScheduler} that splits the list of items
 * into batches for parallel processing.
 * 
 * <p>A thread is used per batch. So heavy use of this class has the potential
 * to run a lot of threads, and cause lock contention. For example if the
 * executor is a ThreadPoolExecutor with keepalive 0 then it will grow to the
 * number of threads needed.
 * 
 * <p>If the Collection is smaller than the directExecutionThreshold, then it
 * is processed sequentially.  Similarly, if the Collection would not be split
 * into batches smaller than the minimumBatchSize, then it is processed 
 * sequentially.
 */
@Immutable
public class ParallelBatchOperationScheduler implements OperationScheduler {
    
    /**
     * Logger.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(ParallelBatchOperationScheduler.class);
    
    /**
     * If a collection is smaller than this threshold then it will be
     * processed directly.
     */
    private final int directExecutionThreshold;

    /**
     * The number of batches to use for parallel processing.  For example if set
     * to 2, then the items will typically be split into two batches.  The
     * actual number of batches may vary by plus or minus one item, for example
     * if the list has 11 items.  If there are less items than the minimum batch
     * size, then only one batch will be used.
     * 
     * <p>This may be used to tune an optimum number for the number of CPUs.
     */
    private final int numberOfBatches;
    
    /**
     * The minimum number of items to process per batch.  If the list would be
     * split into batches less than this threshold, then the number of batches
     * will be reduced.
     */
    private final int minimumBatchSize;
    
    /**
     * Executor for operations, not null.
     */
    private final Executor executor;
    
    /**
     * If below directExecutionThreshold then immediately delegate to this
     * scheduler.
     */
    private final OperationScheduler directScheduler =
            new DirectOperationScheduler();
    
    /**
     * Construct a batch operation scheduler.
     *
     * @param executor Used to execute batched operations in parallel, not null.
     * @param numberOfBatches Controls the number of requests to process in
     *        parallel.  For example if this number is the number of CPUs on the
     *        Diffusion server.  Must be positive.
     * @param directExecutionThreshold Controls the size of request to execute
     *        directly if there are only a small number.  0 means that input
     *        collections can never be executed directly.
     * @param minimumBatchSize Controls the size at which batches will no longer
     *        be split.  1 means that batches will be split down to a
     *        single element, or you can set to a fairly high minimum to limit
     *        the number of batches.  Must be positive.
     */
    public ParallelBatchOperationScheduler(Executor executor, 
                                           int numberOfBatches, 
                                           int directExecutionThreshold, 
                                           int minimumBatchSize) {
        // Zero is allowed and means the direct path is never taken, since a size is never below
        // zero.
        if (directExecutionThreshold < 0) {
            throw new IllegalArgumentException(
                    "directExecutionThreshold must not be negative");
        }
        // numberOfBatches is the divisor in the batch size calculation, so zero must be rejected.
        if (numberOfBatches <= 0) {
            throw new IllegalArgumentException(
                    "numberOfBatches must be positive");
        }
        if (minimumBatchSize <= 0) {
            throw new IllegalArgumentException(
                    "minimumBatchSize must be positive");
        }
        this.executor = executor;
        this.directExecutionThreshold = directExecutionThreshold;
        this.numberOfBatches = numberOfBatches;
        this.minimumBatchSize = minimumBatchSize;
    }

    @Override
    public <T> void schedule(Collection<T> items, 
                             final OperationScheduler.Operation<T> operation) {
        
        // The size is read once; the collection must not change while it is being copied into
        // batches.
        int len = items.size();
        
        // Reduce threading for small requests (e.g. those with only  one
        // request)
        if (len < this.directExecutionThreshold) {
            // The direct path also stops at the first false.
            LOG.trace("{}: scheduling {} operations directly", this, len);
            
            // Don't run in parallel, just use the caller's thread with the
            // DirectOperationScheduler
            directScheduler.schedule(items, operation);
            return;
        }
        
        // Split the list into batches of similar length.
        // 0 < batchSize <= Integer.MAX_VALUE
        final int batchSize = 
                Math.max(len / this.numberOfBatches + 1, this.minimumBatchSize);
        
        // With 11 items and 2 batches, the size is 11/2+1 = 6, giving batches of 6 and 5. The +1
        // keeps the count at or below numberOfBatches. With 10 items, 5 batches and a minimum of
        // 4, the size is max(3, 4) = 4, giving 4, 4 and 2. With an empty collection, no task is
        // submitted.
        LOG.trace("{}: scheduling {} operations in batches of {}",
                new Object[] {this, len, batchSize });
        
        // Cancels all batches if one thread returns false
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        
        // Track our position.  hasNext therefore means there are spare items
        // that need processing.
        Iterator<T> iter = items.iterator();
        // Batches are copied on the caller's thread, so the iterator is never used by worker
        // threads.
        while (iter.hasNext()) {
            
            // Copy out the next batch.
            List<T> batch = new ArrayList<T>(batchSize);
            // The last batch may be shorter than batchSize.
            for (int i = 0; i < batchSize && iter.hasNext(); i++) {
                batch.add(iter.next());
            }
            // This is declared final so it can be used from the runnable
            final List<T> finalBatch = batch;
            
            Runnable r = new Runnable() {
    
                @Override
                public void run() {
                    // Loop through the items and operate on them one by one
                    for (Iterator<T> it = finalBatch.iterator();
                            it.hasNext() && cancelled.get() == false; ) {
                        
                        // Get the next item and pass to the operation
                        T item = it.next();
                        // Batches run concurrently, so the operation must tolerate calls from
                        // several threads at once. Cancellation is checked only before each item,
                        // so calls already in progress in other batches still finish.
                        boolean res = operation.execute(item);
                        
                        // Here "this" is the Runnable, not the scheduler.
                        LOG.trace("{}: operation on {} returned {}", 
                                new Object[] {this, item, res});
                        
                        // If an operation returns false then cancel remaining
                        // batches.
                        if (res == false) {
                            // Other batches stop at their next check, including those not yet
                            // started. Items already processed are not undone.
                            cancelled.set(true);
                            return;
                        }
                    }
                }
            };
            
            try {
                // schedule returns once every batch is submitted, not when the batches finish;
                // operations may still be running afterwards.
                executor.execute(r);
            } catch (RejectedExecutionException e) {
                // This seems to happen during shutdown.
                LOG.debug("{}: failed to execute batch, assume shutdown", this);
                // Batches already submitted stop at their next item check. Items not yet copied
                // into a batch are never processed.
                cancelled.set(true);
                break;
            }
        }
    }
}
