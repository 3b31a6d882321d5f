package com.dortaria.diffusion.replication.partitions;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Class that is able to queue asynchronous operations in order with an
 * optional logical post-execution action.
 *
 */
@ThreadSafe
final class OperationOrderer {
    private static final Logger LOG =
            I18nLogger.getLogger(OperationOrderer.class);

    /**
     * Both sentinels are compared by identity to detect operations queued since the last reset.
     */
    private static final CompletableFuture<Object> NO_OPERATION =
            CompletableFuture.completedFuture(null);

    private static final CompletableFuture<Void> NO_ACTION =
            CompletableFuture.completedFuture(null);

    /**
     * After-actions run one at a time, in the order they are queued.
     */
    private final Executor afterActionExecutor = new CallerRunsSerialExecutor();

    @GuardedBy("this")
    private CompletionStage<?> lastOperation = NO_OPERATION;

    @GuardedBy("this")
    private CompletionStage<Void> lastAfterAction = NO_ACTION;

    /**
     * Queue an asynchronous operation to be executed once all previously
     * queued operations have completed.
     * <p>
     * The after-action is run through the internal
     * {@link CallerRunsSerialExecutor}, in order with other after-actions.
     *
     * @param operation   the asynchronous operation
     * @param afterAction the logical operation to execute once the operation is
     *                    complete
     * @return a completion stage
     */
    synchronized <U> CompletionStage<U> pushAsynchronousOperation(
            CompletionStage<U> operation,
            Runnable afterAction) {

        // The after-action waits for the previous after-action and this operation, not for
        // lastOperation. If the operation fails, this after-action and every later one are skipped
        // until a reset.
        final CompletionStage<Void> after = pushAfterAction(
                chain(lastAfterAction, operation),
                afterAction);

        // This completes with the operation's value once all earlier operations complete. A
        // failure earlier in the chain fails every later result until a reset.
        final CompletionStage<U> chainedOperations =
                chain(lastOperation, operation);

        lastOperation = chainedOperations;

        // The caller's result completes once the after-action has run, as it does where there is
        // no partition log, so that what follows the operation sees its effect.
        return chain(after, chainedOperations);
    }

    /**
     * Queue an asynchronous operation to be executed once all previously
     * queued operations (including {@link Runnable}s) have completed.
     *
     * @param operation the asynchronous operation
     * @return a completion stage
     */
    synchronized <U> CompletionStage<U> pushAsynchronousOperation(
            CompletionStage<U> operation) {

        // There is no after-action, but later after-actions still wait for this operation.
        // thenApply converts the type to Void.
        lastAfterAction =
                chain(lastAfterAction, operation)
                    .thenApply(x -> null);

        final CompletionStage<U> chainedOperations =
                chain(lastOperation, operation);

        lastOperation = chainedOperations;

        return chainedOperations;
    }

    /**
     * Queue a {@link Runnable} to be executed once all previous operations
     * (including {@link CompletionStage}s) have completed.
     * <p>
     * The action is run through the internal {@link CallerRunsSerialExecutor},
     * in order with other after-actions.
     *
     * @param afterAction the logical operation to execute once the operation is
     *                    complete
     * @return a completion stage
     */
    synchronized CompletionStage<Void> pushAfterAction(
            Runnable afterAction) {

        return pushAfterAction(
                lastAfterAction,
                afterAction);
    }

    private <U> CompletionStage<Void> pushAfterAction(
            CompletionStage<U> cf,
            Runnable afterAction) {

        // The action runs on the thread that completes cf, or on whichever thread is already
        // draining the executor.
        lastAfterAction = cf.thenRunAsync(
                logAfterAction(afterAction),
                afterActionExecutor);

        return lastAfterAction;
    }

    /**
     * Wraps an after-action so that any failure it throws is logged rather
     * than propagated.
     */
    private static Runnable logAfterAction(Runnable afterAction) {
        // Catching here means a throwing after-action cannot fail lastAfterAction and block later
        // ones.
        return () -> {
            try {
                afterAction.run();
            }
            catch (Throwable t) {
                LOG.error("CLUSTERING_TOPIC_REPLICATION_AFTER_ACTION_FAILURE", t);
            }
        };
    }

    /**
     * Waits for all operations to complete and then resets the tracking state.
     */
    synchronized void waitForOperationsAndReset() {
        try {
            // Every push chains its operation into lastAfterAction, so waiting on it covers
            // operations too. The lock is held throughout, so pushes from other threads block.
            lastAfterAction
                .toCompletableFuture()
                .get();
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            // Don't worry about failed operations.
            // This is really just a wait.
        }

        // The reset also discards any failed chain, so later pushes start fresh.
        lastOperation = NO_OPERATION;
        lastAfterAction = NO_ACTION;
    }

    private static <T> CompletionStage<T> chain(
            CompletionStage<?> cf1,
            CompletionStage<T> cf2) {

        // The result is cf2's value, and it completes only after both stages. If either stage
        // fails, the result fails.
        return cf1.thenCombine(cf2, (x, y) -> y);
    }

    /**
     * Asserts that no operation has been queued since
     * {@link #waitForOperationsAndReset()} was last called.
     *
     * @throws IllegalStateException if there are potentially incomplete
     *         operations
     */
    synchronized void assertNoOperationsSinceLastReset()
            throws IllegalStateException {

        // pushAfterAction(Runnable) alone never changes lastOperation, so it does not trip this
        // check.
        if (!(lastOperation == NO_OPERATION)) {
            throw new IllegalStateException("Potentially incomplete operations");
        }
    }

    /**
     * An {@link Executor} that runs tasks in order on the calling thread.
     * If another thread is already running tasks, the new task is queued and
     * run by that thread.
     *
     */
    @ThreadSafe
    private static final class CallerRunsSerialExecutor implements Executor {

        /**
         * Two lists let tasks run outside the lock while new tasks go into the other list.
         */
        @GuardedBy("this")
        private final List<Runnable> q1 = new ArrayList<>();
        @GuardedBy("this")
        private final List<Runnable> q2 = new ArrayList<>();
        @GuardedBy("this")
        private List<Runnable> queue = q1;

        @GuardedBy("this")
        private boolean running;

        @Override
        public void execute(Runnable task) {
            // Add a new task
            synchronized (this) {
                queue.add(task);
            }

            // Only one thread drains at a time. Other callers just enqueue, so their tasks may run
            // on the draining thread.
            if (shouldRun()) {
                // Process the queue
                do {
                    // Swap the current queue for the other one, run its tasks
                    // and clear it. Any new tasks added meanwhile go to the
                    // other queue and are processed on the next pass.
                    final List<Runnable> queueToProcess = swapQueues();
                    // Tasks run without the lock. A task that calls execute only enqueues, because
                    // running is already true.
                    queueToProcess.forEach(Runnable::run);
                    // This list becomes the add target again at the next swap, so it must be empty
                    // before then.
                    queueToProcess.clear();
                }
                while (moreToDo());
            }
        }

        private synchronized boolean shouldRun() {
            if (running) {
                // Another caller is already processing the queue
                return false;
            }
            // Start running
            running = true;
            return true;
        }

        private synchronized boolean moreToDo() {
            // running is cleared under the same lock as add. A task added later finds running
            // false and its caller drains.
            if (queue.isEmpty()) {
                // Nothing to do.
                // Stop until the next caller
                running = false;
                return false;
            }
            return true;
        }

        private synchronized List<Runnable> swapQueues() {
            final List<Runnable> queueToProcess = queue;
            queue = (queueToProcess == q1) ? q2 : q1;
            return queueToProcess;
        }
    }
}
