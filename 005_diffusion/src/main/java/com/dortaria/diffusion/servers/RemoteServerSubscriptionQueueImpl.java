package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * (Un)subscribe requests to remote servers occur asynchronously, but the register for those requests completes very
 * quickly. This can result in multiple requests for (un)subscribe happening in quick succession. These requests are
 * queued and each is executed on the supplied executor service only once the previous request has completed.
 * <P>
 * Thread-safe implementation.
 *
 */
@ThreadSafe
final class RemoteServerSubscriptionQueueImpl implements RemoteServerSubscriptionQueue {

    // Object gives guarantees
    private final RemoteServerSubscriptionHandler theSubscriptionHandler;

    // ExecutorService gives guarantees
    private final ScheduledExecutorService theExecutorService;

    @GuardedBy("this")
    private Future<?> theFuture = null;

    @GuardedBy("this")
    private boolean theRunning = false;

    @GuardedBy("this")
    private final Queue<Request> theRequests = new ArrayDeque<>();

    RemoteServerSubscriptionQueueImpl(
        RemoteServerSubscriptionHandler subscriptionHandler,
        ScheduledExecutorService executorService) {
        theSubscriptionHandler = subscriptionHandler;
        theExecutorService = executorService;
    }

    @Override
    public synchronized void subscribe(TopicViewModel view) {
        theRequests.add(new SubscribeRequest(view));
        schedule();
    }

    @Override
    public synchronized void unsubscribe(List<String> topics) {
        // An unmodifiable view, not a copy. The request cannot change the list, but later changes
        // by the caller are seen when it executes.
        theRequests.add(new UnsubscribeRequest(Collections.unmodifiableList(topics)));
        schedule();
    }

    @Override
    public synchronized void clear() {
        theRequests.clear();
        if (theFuture != null && theRunning) {
            // cancel(true) may interrupt a request that is already executing. Queued requests are
            // dropped without running.
            theFuture.cancel(true);
        }
    }

    /**
     * Assumes instance lock has been obtained.
     */
    private void schedule() {
        // At most one run is outstanding at a time, so requests execute one after another in the
        // order they were queued.
        if (theFuture == null) {
            theFuture = theExecutorService.submit(this::run);
        }
    }

    /**
     * Should be run on Executor Service.
     */
    private void run() {
        final Request request;
        synchronized (this) {
            // Each run handles a single request. It can be null when clear emptied the queue after
            // the run was submitted.
            request = theRequests.poll();
            theRunning = true;
        }

        // With the monitor free while the handler works, subscribe, unsubscribe and clear never
        // wait for a request to finish.
        try {
            if (request != null) {
                // This must be performed outside a synchronized block!
                request.execute();
            }
        } finally {
            synchronized (this) {
                // Cleared before rescheduling so that schedule submits the next run. With nothing
                // left, the queue stays idle until the next request.
                theRunning = false;
                theFuture = null;
                if (!theRequests.isEmpty()) {
                    schedule();
                }
            }
        }
    }

    private interface Request {

        void execute();
    }

    @Immutable
    private final class SubscribeRequest implements Request {

        private final TopicViewModel view;

        private SubscribeRequest(TopicViewModel view) {
            this.view = view;
        }

        @Override
        public void execute() {
            theSubscriptionHandler.subscribeView(view);
        }
    }

    @Immutable
    private final class UnsubscribeRequest implements Request {

        private final List<String> topics;

        private UnsubscribeRequest(List<String> topics) {
            this.topics = topics;
        }

        @Override
        public void execute() {
            theSubscriptionHandler.unsubscribe(topics);
        }
    }
}
