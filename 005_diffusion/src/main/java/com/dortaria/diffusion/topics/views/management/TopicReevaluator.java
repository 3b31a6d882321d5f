package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Queues requests to ensure that re-evaluates are done in order and not overwritten with older values.
 *
 */
@ThreadSafe
final class TopicReevaluator {
    private final TopicViewServices theTopicViewServices;
    private final ScheduledExecutorService theExecutorService;
    @GuardedBy("theRequests")
    private Future<?> theFuture;
    @GuardedBy("theRequests")
    private final Queue<Request> theRequests;
    /**
     * Keyed by identity. It holds the view names with a request still pending for each topic.
     */
    @GuardedBy("theRequests")
    private final Map<ReferenceSource, Set<String>> theTopicViewRequests;

    /**
     * Constructor.
     *
     * @param topicViewServices the services in matching view names to topics.
     * @param executorService the executor service used to re-evaluate views.
     */
    TopicReevaluator(TopicViewServices topicViewServices, ScheduledExecutorService executorService) {
        theFuture = null;
        theRequests = new ArrayDeque<>();
        theTopicViewRequests = new IdentityHashMap<>();
        theTopicViewServices = topicViewServices;
        theExecutorService = executorService;
    }

    /**
     * Queues the request and starts executing against the task if needed.
     *
     * @param topic the source data topic.
     * @param topicViewName the name of the topic view.
     * @param oldValue the old topic value to compare against.
     */
    void queueRequest(ReferenceSource topic, String topicViewName, IBytes oldValue) {
        synchronized (theRequests) {
            // A topic and view pair is queued at most once while pending. Later requests for it
            // are dropped along with their old value.
            if (theTopicViewRequests.computeIfAbsent(topic, t -> new HashSet<>()).add(topicViewName)) {
                theRequests.add(new Request(topic, topicViewName, oldValue));
                schedule();
            }
        }
    }

    @SuppressWarnings("FutureReturnValueIgnored")
    @GuardedBy("theRequests")
    private void schedule() {
        // We need to schedule execution if this is the first queued
        // request otherwise execution will schedule the next request
        // on termination.
        if (theFuture == null) {
            theFuture = theExecutorService.submit(this::run);
        }
    }

    /**
     * Each submission handles only the head of the queue. If re-evaluation returns false, the head
     * stays queued and is retried first, so later requests never overtake it. The call runs
     * outside the lock so queueRequest is not blocked.
     */
    @SuppressWarnings({"PMD.NullAssignment", "FutureReturnValueIgnored"})
    void run() {
        final Request request;
        synchronized (theRequests) {
            request = theRequests.peek();
            // A task is submitted only when a request is queued, and only run removes requests.
            assert request != null;
            // No longer pending while it runs: a change that the run may not read queues a request.
            // The topic's entry is dropped once its last pending view name is removed.
            theTopicViewRequests.computeIfPresent(request.topic, (t, v) -> {
                v.remove(request.topicViewName);
                return v.isEmpty() ? null : v;
            });
        }

        if (theTopicViewServices.tryReevaluateTopicAgainstTopicView(request.topic, request.topicViewName, request.oldValue)) {
            synchronized (theRequests) {
                theRequests.poll();
            }
        }
        else {
            synchronized (theRequests) {
                theTopicViewRequests.computeIfAbsent(request.topic, t -> new HashSet<>()).add(request.topicViewName);
            }
        }

        synchronized (theRequests) {
            // Cleared before scheduling, otherwise schedule would see a future and submit nothing.
            theFuture = null;
            if (!theRequests.isEmpty()) {
                schedule();
            }
        }
    }

    @Immutable
    private static final class Request {
        private final ReferenceSource topic;
        private final String topicViewName;
        private final IBytes oldValue;

        private Request(ReferenceSource topic, String topicViewName, IBytes oldValue) {
            this.topic = topic;
            this.topicViewName = topicViewName;
            this.oldValue = oldValue;
        }
    }
}
