/*
 * Runs adds and updates of preserved reference topics one at a time on the given executor, keeping
 * at most one pending request per path. A newer value for a pending path overwrites the older one,
 * so only the latest value is applied. The queue holds requests in arrival order, and the map
 * indexes the same pending requests by path. `theCurrentPath` marks the path being executed
 * outside the lock. `theFuture` is non-null while a run is submitted or scheduled, so at most one
 * run is active. A failed request is retried after `TopicViewReevaluator.DEFAULT_DELAY`
 * milliseconds.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewTopicServices;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Exactly once queue of preserved reference topic adds and updates.
 *
 */
@ThreadSafe
final class TopicViewPreservedAddsImpl implements TopicViewPreservedAdds {
    private final TopicViewTopicServices theTopicViewTopicServices;
    private final ScheduledExecutorService theExecutorService;
    /**
     * Every request in the queue is also in the map under its path, and vice versa; all four
     * mutable fields are changed only while holding this queue's lock.
     */
    @GuardedBy("theRequests")
    private final Queue<Request> theRequests = new ArrayDeque<>();
    @GuardedBy("theRequests")
    private final Map<String, Request> theRequestMap = new HashMap<>();

    /**
     * Non-null only while `run` executes a request, from taking it off the queue until the run
     * clears it.
     */
    @GuardedBy("theRequests")
    private String theCurrentPath = null;
    @GuardedBy("theRequests")
    private Future<?> theFuture = null;

    TopicViewPreservedAddsImpl(
            TopicViewTopicServices topicViewTopicServices, ScheduledExecutorService executorService) {
        theTopicViewTopicServices = topicViewTopicServices;
        theExecutorService = executorService;
    }

    @Override
    public void queueAddOrUpdate(
            String path,
            ReferenceSource matchedTopic,
            TopicSpecification specification,
            TopicViewModel topicView,
            TopicViewEvaluationContextUpdate evaluationContext,
            IBytes value) {

        synchronized (theRequests) {
            //There may be a request for this path that is yet to run.
            //If so just update its value.
            Request request = theRequestMap.get(path);
            if (request == null) {
                queueRequest(new Request(path, matchedTopic, specification, topicView, evaluationContext, value));
            }
            else {
                // Only the value is replaced; the other arguments of this later call are dropped
                // in favour of those of the pending request.
                request.newValue(value);
            }
        }
    }

    @Override
    public boolean queueUpdateIfPending(
            String path,
            ReferenceSource matchedTopic,
            TopicSpecification specification,
            TopicViewModel topicView,
            TopicViewEvaluationContextUpdate evaluationContext,
            IBytes value) {

        synchronized (theRequests) {
            //There may be a request for this path that is yet to run.
            //If so just update its value.
            Request request = theRequestMap.get(path);
            if (request != null) {
                request.newValue(value);
                return true;
            }
            else if (path.equals(theCurrentPath)) {
                queueRequest(new Request(path, matchedTopic, specification, topicView, evaluationContext, value));
                return true;
            }
            else {
                // Nothing is pending or running for the path, so nothing is queued.
                return false;
            }
        }
    }

    private void queueRequest(Request request) {
        theRequestMap.put(request.thePath, request);
        theRequests.add(request);

        schedule();
    }

    private void schedule() {
        // Submits immediately if no run is active; otherwise the active run picks up the request
        // when it reschedules.
        if (theFuture == null) {
            theFuture = theExecutorService.submit(this::run);
        }
    }

    void run() {
        Request request;
        synchronized (theRequests) {
            request = theRequests.poll();
            // A run is only submitted or scheduled when the queue has just had a request added or
            // is non-empty, so a request is always present here.
            assert request != null;

            theCurrentPath = request.thePath;
            // The request leaves the map before executing, so callers for this path create a new
            // request instead of changing the value of the one being executed outside the lock.
            theRequestMap.remove(theCurrentPath);
        }
        //If an update was queued while executing, the map holds the newer request for the current path.
        //Otherwise a failed request is re-queued.
        final boolean failed = !request.tryExecute();
        if (failed) {
            synchronized (theRequests) {
                // If a newer request for the path arrived during execution, it carries the newer
                // value and the failed one is dropped. Otherwise the failed request goes back to
                // the tail of the queue.
                if (theRequestMap.putIfAbsent(theCurrentPath, request) == null) {
                    theRequests.add(request);
                }
            }
        }

        synchronized (theRequests) {
            theFuture = null;
            theCurrentPath = null;

            // Cleared before rescheduling so new calls see no active run. After a failure the next
            // run is delayed, while after success the next request is submitted at once.
            if (failed) {
                // The path is still held: the next run waits as a view's reevaluation does, not to spin
                theFuture = theExecutorService.schedule(this::run, TopicViewReevaluator.DEFAULT_DELAY, TimeUnit.MILLISECONDS);
            }
            else if (!theRequests.isEmpty()) {
                schedule();
            }
        }
    }

    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private final class Request {
        private final String thePath;
        private final ReferenceSource theMatchedTopic;
        private final TopicSpecification theSpecification;
        private final TopicViewModel theTopicView;
        private final TopicViewEvaluationContextUpdate theEvaluationContext;
        /**
         * Changed only through `newValue`, called under the queue lock while the request is still
         * in the map.
         */
        private IBytes theValue;

        private Request(
                String path,
                ReferenceSource matchedTopic,
                TopicSpecification specification,
                TopicViewModel topicView,
                TopicViewEvaluationContextUpdate evaluationContext,
                IBytes value) {
            thePath = path;
            theMatchedTopic = matchedTopic;
            theSpecification = specification;
            theTopicView = topicView;
            theEvaluationContext = evaluationContext;
            theValue = value;
        }

        private void newValue(IBytes value) {
            theValue = value;
        }

        private boolean tryExecute() {
            // A false result from the services is treated as failure and the request is queued
            // again.
            return theTopicViewTopicServices.tryAddOrUpdatePreservedReferenceTopic(
                    thePath, theMatchedTopic, theTopicView, theSpecification, theEvaluationContext, theValue);
        }
    }
}
