package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A CompletableFuture which prevents calling blocking methods from threads which will be
 * performing asynchronous handling of the tasks such as thread pools - the goal being
 * to avoid obvious mistakes which result in unpredictable deadlocks.
 *
 */
@ThreadSafe
public class WaitProtectedCompletableFuture<T> extends CompletableFuture<T> {

    private static final Logger LOG = I18nLogger.getLogger(WaitProtectedCompletableFuture.class);

    @Override
    public T get() throws InterruptedException, ExecutionException {
        checkBlockingAllowed();
        return super.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        checkBlockingAllowed();
        return super.get(timeout, unit);
    }

    @Override
    public T join() {
        checkBlockingAllowed();
        return super.join();
    }

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        // Dependent stages get the same protection.
        return new WaitProtectedCompletableFuture<>();
    }

    // Complete exceptionally with an UnsupportedOperationException if the future would block
    // on a Diffusion-managed thread
    private void checkBlockingAllowed() {
        // A future that is already done returns without blocking, so reading it is allowed from
        // any thread.
        if (!isDone()) {
            Thread thread = Thread.currentThread();
            // Only FastThreadLocalThreads are treated as managed. All other threads may block.
            if (thread instanceof FastThreadLocalThread) {
                BlockingCallFromDiffusionThreadException e =
                    new BlockingCallFromDiffusionThreadException();
                // The future itself is failed, so every waiter on every thread sees the exception.
                // get() then throws ExecutionException and join() throws CompletionException. Only
                // the call that wins the completion race logs.
                if (completeExceptionally(e)) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("COMPLETABLE_FUTURE_BLOCKING_DISALLOWED", e);
                    }
                }
            }
        }
    }

    private static class BlockingCallFromDiffusionThreadException extends UnsupportedOperationException {
        BlockingCallFromDiffusionThreadException() {
            super("To prevent potential deadlock, get() and join() methods cannot " +
                "be called from Diffusion-managed threads");
        }
    }
}
