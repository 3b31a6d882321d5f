/*
 * Wraps a ScheduledExecutorService so that code given this wrapper can submit, schedule and wait
 * on tasks but cannot stop the executor. Every method passes straight to the delegate except
 * shutdown and shutdownNow, which throw UnsupportedOperationException. State queries such as
 * isShutdown and awaitTermination still report the delegate's real lifecycle, so callers see a
 * shutdown made through the delegate itself.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.ThreadSafe;

/**
 * A view of a shared {@link ScheduledExecutorService} that can be handed to
 * users of the executor without letting them shut it down. Only the owner
 * of the executor, through its own reference, can stop it.
 */
@ThreadSafe
public final class SafeScheduledExecutorService implements ScheduledExecutorService {

    /**
     * The wrapped executor. No method hands it out, so only whoever holds the original reference
     * can shut it down.
     */
    private final ScheduledExecutorService theDelegate;

    /**
     * Constructor.
     *
     * @param delegate the executor that runs the tasks
     */
    public SafeScheduledExecutorService(ScheduledExecutorService delegate) {
        theDelegate = delegate;
    }

    /**
     * @throws UnsupportedOperationException always, the executor is shared
     */
    @Override
    public void shutdown() {
        // Throwing rather than ignoring the call makes a misplaced shutdown visible at once. The
        // shared executor keeps running for its other users.
        throw new UnsupportedOperationException("Shared executor cannot be shut down");
    }

    /**
     * @throws UnsupportedOperationException always, the executor is shared
     */
    @Override
    public List<Runnable> shutdownNow() {
        throw new UnsupportedOperationException("Shared executor cannot be shut down");
    }

    @Override
    public boolean isShutdown() {
        // This reflects the delegate, so it becomes true once the owner shuts the executor down
        // through its own reference.
        return theDelegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return theDelegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // This view cannot start a shutdown itself, so this waits on one begun by the owner, until
        // it completes or the timeout passes.
        return theDelegate.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return theDelegate.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return theDelegate.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return theDelegate.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return theDelegate.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
        throws InterruptedException {
        return theDelegate.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
        throws InterruptedException, ExecutionException {
        return theDelegate.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException {
        return theDelegate.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        // A task handed in after the owner has shut the delegate down meets whatever the delegate
        // does with late tasks.
        theDelegate.execute(command);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return theDelegate.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return theDelegate.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return theDelegate.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return theDelegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public String toString() {
        // Shows the delegate's description, so log output does not reveal that this is a wrapper.
        return theDelegate.toString();
    }
}
