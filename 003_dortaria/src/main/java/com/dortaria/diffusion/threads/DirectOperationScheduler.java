package com.dortaria.diffusion.threads;

import java.util.Collection;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link OperationScheduler} that evaluates the operation
 * on the caller's thread.
 * 
 * <p>This scheduler should normally be used only if the number of items is
 * known to be small, or the {@code operations} are known to execute quickly.
 */
@Immutable
public class DirectOperationScheduler implements OperationScheduler {
    
    /**
     * Logger.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(DirectOperationScheduler.class);

    @Override
    public <T> void schedule(Collection<T> items,
                             OperationScheduler.Operation<T> operation) {
        // An empty collection does nothing. Items run in iteration order on the caller's thread,
        // never in parallel.
        for (T item : items) {
            // An exception from execute propagates to the caller, and the remaining items are
            // skipped.
            boolean res = operation.execute(item);
            
            LOG.trace("{}: operation on {} returned {}",
                    new Object[] {this, item, res});
            
            // Stop immediately if an operation returns false
            if (res == false) {
                break;
            }
        }
    }
}
