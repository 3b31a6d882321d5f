/*
 * Wraps an update stream obtained from a supplier and keeps each set value queued until its future
 * succeeds, so that after a routing failure the values can be replayed onto a fresh stream. set
 * and validate forward to the current delegate and record the first failure they see;
 * isRecoverable reports whether that failure or any of its causes is a ClusterRoutingException.
 * recover may only be called while isRecoverable is true. It waits for in-flight sets, then
 * repeatedly builds and validates a new delegate and resends what is still queued, sleeping before
 * each attempt as the retry policy directs.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.InternalRetryPolicy;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.RecoverableUpdateStream;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.features.UpdateStreamRetryLimitException;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link RecoverableUpdateStream}. Each instance will
 * maintain a queue of pending {@link #set(Object) topic updates} until they can
 * be completed. As exceptions occur, either when sending topic updates or when
 * doing {@link #validate() validation}, they are collected and exposed to the
 * user via {@link #isRecoverable()}. Once it is determined that the exception
 * is recoverable, the user can initiate the recovery using {@link #recover()},
 * which clears the first exception. A new stream is acquired from the supplied
 * factory and validated. On success, the pending topic updates are replayed to
 * this new stream.
 *
 * @param <T> the type of the value associated with this stream
 */
@ThreadSafe
public final class RecoverableUpdateStreamImpl<T> implements RecoverableUpdateStream<T> {
    private static final Logger LOG = LoggerFactory.getLogger(RecoverableUpdateStreamImpl.class);
    private final Supplier<UpdateStream<T>> streamSupplier;
    private final InternalRetryPolicy retryPolicy;

    @GuardedBy("queue")
    private final ConcurrentLinkedQueue<PendingTopicUpdate<T>> queue;
    /**
     * Starts at Long.MIN_VALUE and gives each update a distinct sequence number, so setting the
     * same value twice yields two queue entries that are not equal.
     */
    private final AtomicLong counter = new AtomicLong(Long.MIN_VALUE);

    private final AtomicReference<UpdateStream<T>> delegate;
    /**
     * Holds only the earliest unhandled failure, because processException uses compareAndSet from
     * null.
     */
    private final AtomicReference<Throwable> priorException = new AtomicReference<>(null);

    /**
     * Public constructor for a recoverable update stream. The recovery
     * strategy is only used if the supplied UpdateStreams fail.
     *
     * @param supplier the factory to use to recreate the delegate stream during recovery
     * @param retryPolicy the strategy to employ during recovery
     */
    public RecoverableUpdateStreamImpl(Supplier<UpdateStream<T>> supplier, InternalRetryPolicy retryPolicy) {

        this.streamSupplier = Objects.requireNonNull(supplier, "supplier is null");

        // The supplier is called once here to create the first delegate; a null result fails
        // construction with a NullPointerException.
        this.delegate = new AtomicReference<>(Objects.requireNonNull(supplier.get(), "supplier returns null"));

        this.retryPolicy = retryPolicy;
        this.queue = new ConcurrentLinkedQueue<>();
    }

    /**
     * See {@link RecoverableUpdateStream#set(Object)}.
     */
    @Override
    public CompletableFuture<TopicCreationResult> set(T t) {
        final PendingTopicUpdate<T> update = new PendingTopicUpdate<>(counter.getAndIncrement(), t);
        // The update is queued before the delegate is called, so a response that completes at once
        // still finds it in the queue; otherwise processUpdateResponse would throw its
        // AssertionError.
        queue.add(update);
        CompletableFuture<TopicCreationResult> cf = delegate
                .get()
                .set(t)
                .whenComplete(
                              (topicCreationResult, throwable) ->
                                      processUpdateResponse(update, topicCreationResult, throwable));
        // The future is recorded only after the send, so synchronisePendingWork can briefly see
        // null and filters it out.
        update.initFuture(cf);
        return cf;
    }

    /**
     * See {@link RecoverableUpdateStream#get()}.
     */
    @Override
    public T get() {
        return delegate.get().get();
    }

    /**
     * See {@link RecoverableUpdateStream#validate()}.
     */
    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        return delegate
                .get()
                .validate()
                .whenComplete((topicCreationResult, throwable) -> {
                    if (throwable != null) {
                        processException(throwable);
                    }
                });
    }

    /**
     * See {@link RecoverableUpdateStream#isRecoverable()}.
     */
    @Override
    public boolean isRecoverable() {
        return this.isRecoverable(priorException.get());
    }

    /**
     * Walks the cause chain. For example, an ExecutionException wrapping a CompletionException
     * wrapping a ClusterRoutingException is recoverable; a chain that ends without one is not.
     */
    boolean isRecoverable(Throwable cause) {
        if (null == cause) {
            return false;
        }

        return cause instanceof ClusterRoutingException || isRecoverable(cause.getCause());
    }

    @Override
    public void recover() throws UpdateStreamRetryLimitException {
        if (!isRecoverable(priorException.get())) {
            throw new IllegalStateException("Can only recover following a recoverable exception", priorException.get());
        }

        // Reset it - this will reset isRecoverable()
        priorException.set(null);

        // In-flight sets that succeed here are removed from the queue, so only failed or
        // unanswered updates are replayed.
        synchronisePendingWork();

        int attempt = 0;
        // If the queue is already empty, no new delegate is acquired and the old one stays in
        // place.
        while (!queue.isEmpty()) {
            attempt += 1;

            try {
                // Attempts are numbered from 1, and the pause comes before each attempt, including
                // the first. A DiffusionInterruptedException from the sleep is not caught and
                // leaves recover.
                uncheckedSleep(retryPolicy.calculateInterval(attempt));

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Attempting recovery of {} topic updates", queueSize());
                }

                // The delegate is replaced before validation, so concurrent set calls already go
                // to the new stream. validate().get() has no timeout, and a failure surfaces as an
                // ExecutionException.
                delegate.set(streamSupplier.get());
                delegate.get().validate().get();

                // Replays each queued update in queue order. Each success removes its entry
                // through processUpdateResponse, so a later attempt resends only what is left.
                final CompletableFuture<?>[] cfs =
                        queue
                                .stream()
                                .map(update -> {
                                    synchronized (this) {
                                        return delegate.get().set(update.getUpdateValue())
                                                       .whenComplete((topicCreationResult, throwable) ->
                                                                             processUpdateResponse(
                                                                                     update,
                                                                                     topicCreationResult,
                                                                                     throwable));
                                    }
                                })
                                .toArray(CompletableFuture[]::new);

                // Waits at most one retry interval for all replays; exceeding it raises a
                // TimeoutException, handled like any other failure.
                CompletableFuture
                        .allOf(cfs)
                        .get(retryPolicy.interval(), TimeUnit.MILLISECONDS);

                if (LOG.isTraceEnabled()) {
                    LOG.trace("Completed recovery during attempt {}", attempt);
                }
                // Clears any exception recorded while this attempt ran, so isRecoverable reports
                // false after a successful recovery.
                priorException.set(null);
                return;
            }
            catch (CancellationException | ExecutionException | InterruptedException | TimeoutException ex) {
                // The caught wrapper is tested through its causes. With attempts() equal to 3,
                // recoverable failures on attempts 1 and 2 retry, while the third throws. A
                // timeout without a routing cause throws at once.
                if (isRecoverable(ex) && attempt != retryPolicy.attempts()) {
                    continue;
                }
                throw (UpdateStreamRetryLimitException)
                        new UpdateStreamRetryLimitException("Cannot recover within strategy: " + retryPolicy)
                        .initCause(ex);
            }
        }

    }

    /**
     * First, ensure that all of the updates that are outstanding are completed, waiting for at most one
     * retry interval.
     *
     * @throws UpdateStreamRetryLimitException the outstanding updates did not complete in time
     */
    private void synchronisePendingWork() throws UpdateStreamRetryLimitException {
        try {
            CompletableFuture
                    .allOf(
                    queue
                            .stream()
                            .map(PendingTopicUpdate::getFuture)
                            .filter(Objects::nonNull)
                            .toArray(CompletableFuture[]::new))
                    .get(retryPolicy.interval(), TimeUnit.MILLISECONDS);
        }
        catch (CancellationException | InterruptedException | ExecutionException ex) {
            // Failed pending futures are only logged; their updates stay queued and are replayed.
            LOG.debug("Synchronizing CompletableFutures", ex);
        }
        catch (TimeoutException ex) {
            throw (UpdateStreamRetryLimitException)
                    new UpdateStreamRetryLimitException("Cannot recover within strategy: " + retryPolicy)
                    .initCause(ex);
        }
    }

    private void processUpdateResponse(PendingTopicUpdate<T> update, TopicCreationResult topicCreationResult,
            Throwable throwable) {
        if (throwable == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Received set response: {}, result: {}", update.getUpdateValue(), topicCreationResult);
            }

            // A successful update is removed by equality on counter and value. Finding no entry
            // means it was already removed.
            if (!queue.remove(update)) {
                throw new AssertionError("Cannot find topic update in queue " + update);
            }
        }
        else {
            // A failed update stays queued for replay, and only the first failure is kept.
            processException(throwable);

            if (isRecoverable(throwable) && LOG.isTraceEnabled()) {
                LOG.trace("Recoverable error detected. {} updates can be recovered.", queue.size(), throwable);
            }
        }
    }

    private void processException(Throwable throwable) {
        priorException.compareAndSet(null, throwable);
    }

    private static void uncheckedSleep(long interval) {
        try {
            LOG.trace("Pausing for {}ms", interval);
            Thread.sleep(interval);
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    int queueSize() {
        return queue.size();
    }

    @Override
    public String toString() {
        return "RecoverableUpdateStream{" +
                "strategy=" + retryPolicy +
                ", delegate=" + delegate +
                ", priorException=" + priorException +
                '}';
    }

    /**
     * One queued value with its sequence number and the future of its latest send from set.
     */
    @ThreadSafe
    private static final class PendingTopicUpdate<T> {

        private final long counter;
        private final T updateValue;
        @GuardedBy("this")
        private CompletableFuture<TopicCreationResult> future;

        private PendingTopicUpdate(long counter, T updateValue) {
            this.counter = counter;
            this.updateValue = updateValue;
        }

        private T getUpdateValue() {
            return updateValue;
        }

        private synchronized CompletableFuture<TopicCreationResult> getFuture() {
            return future;
        }

        private synchronized void initFuture(CompletableFuture<TopicCreationResult> newFuture) {
            // The future may be set once. Replays in recover do not call this, so the future stays
            // the one from the original set.
            if (future != null) {
                throw new IllegalStateException("future is already set");
            }
            future = newFuture;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {return true;}

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PendingTopicUpdate<?> that = (PendingTopicUpdate<?>) o;

            // Because counters are unique within one stream, equality effectively depends on the
            // counter alone.
            return Objects.equals(counter, that.counter) &&
                    Objects.equals(updateValue, that.updateValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(counter, updateValue);
        }
    }

}
