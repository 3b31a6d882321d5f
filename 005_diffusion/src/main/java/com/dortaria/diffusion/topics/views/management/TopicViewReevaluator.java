package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A view re-evaluation service.
 *
 */
@ThreadSafe
public final class TopicViewReevaluator {
    /**
     * The property to control the delay, in milliseconds, before a view `reevaluateForAdds` processing is triggered.
     */
    public static final String DELAY_PROPERTY = "diffusion.topic.view.reevaluate.delay";

    /**
     * The default delay before topic views are evaluated.
     */
    static final long DEFAULT_DELAY = 10;

    private final TopicViewServices theTopicViewServices;
    private final TopicViewStore theTopicViewStore;
    private final ScheduledExecutorService theExecutorService;
    private final TopicReevaluator theTopicReevaluator;
    /**
     * Milliseconds from DELAY_PROPERTY, defaulting to 10.
     */
    private final long theDelay;

    @GuardedBy("theViewsToProcess")
    private Future<?> theFuture = null;
    @GuardedBy("theViewsToProcess")
    private final Set<String> theViewsToProcess = new HashSet<>();

    /**
     * Create.
     *
     * @param topicViewServices topic view services.
     * @param topicViewStore the topic view store
     * @param serverThreadPools server thread pools
     */
    TopicViewReevaluator(
            TopicViewServices topicViewServices,
            TopicViewStore topicViewStore,
            ServerThreadPools serverThreadPools) {

        theTopicViewServices = topicViewServices;
        theTopicViewStore = topicViewStore;
        theExecutorService = serverThreadPools.getBackgroundThreadPool();
        theDelay = ConfigurationUtils.getLongSystemProperty(DELAY_PROPERTY, DEFAULT_DELAY);
        theTopicReevaluator = new TopicReevaluator(topicViewServices, theExecutorService);
    }

    /**
     * Re-evaluate views.
     *
     * @param viewNames names
     */
    void reevaluateViews(Set<String> viewNames) {
        // An empty set schedules nothing.
        if (!viewNames.isEmpty()) {
            synchronized (theViewsToProcess) {
                theViewsToProcess.addAll(viewNames);

                schedule();
            }
        }
    }

    /**
     * Requests a given {@linkplain ReferenceSource} topic is re-evaluated against a topic view.
     *
     * @param topic
     * the topic to re-evaluate
     * @param viewName
     * the topic view to re-evaluate upon
     * @param oldValue
     * the previous value for the topic evaluation
     */
    void reevaluateTopicAgainstView(ReferenceSource topic, String viewName, IBytes oldValue) {
        theTopicReevaluator.queueRequest(topic, viewName, oldValue);
    }

    /**
     * Schedules the topic view re-evaluation process, if necessary.
     */
    private void schedule() {
        if (theFuture == null) {
            // The delay lets names arriving within it share one pending run; only one run is ever
            // outstanding.
            theFuture = theExecutorService.schedule(this::run, theDelay, TimeUnit.MILLISECONDS);
        }
    }

    void run() {
        String earliestView;
        synchronized (theViewsToProcess) {
            // One view is processed per run, the earliest by store order. If the store gives none,
            // all pending names are dropped.
            earliestView = theTopicViewStore.findEarliestView(theViewsToProcess);
            if (earliestView == null) {
                theViewsToProcess.clear();

                theFuture = null;

                return;
            }
            theViewsToProcess.remove(earliestView);
        }

        // On false the view is queued again and retried on the next delayed run. A request for it
        // arriving during the evaluation stays queued, so the view is evaluated again.
        if (!theTopicViewServices.tryReevaluateTopicViewForAdds(earliestView)) {
            synchronized (theViewsToProcess) {
                theViewsToProcess.add(earliestView);
            }
        }

        synchronized (theViewsToProcess) {
            // Each remaining view waits another full delay.
            theFuture = null;

            if (!theViewsToProcess.isEmpty()) {
                schedule();
            }
        }
    }
}
