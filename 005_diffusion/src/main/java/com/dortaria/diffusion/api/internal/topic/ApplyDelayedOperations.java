/*
 * Drains a delay queue: each topic ID is resolved through the topic tree and its operation is
 * forwarded to the delayed topic services. Publishes, updates and deltas go straight through.
 * Removals collect in a locked list and are handed over as one batch on flush or just before the
 * next publish. IDs that resolve to no topic are only logged.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.delay.store.DelayQueueDrain;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts topic IDs to their corresponding topic objects and applies operations
 * from delay nodes.
 */
@ThreadSafe
public final class ApplyDelayedOperations implements DelayQueueDrain {

    private static final Logger LOG = LoggerFactory.getLogger(ApplyDelayedOperations.class);

    private final TopicTree topicTree;

    /**
     * Delayed topic services to process operations to the target topic.
     */
    private volatile DelayedTopicServices delayedTopicServices;

    /**
     * Sets the delayed topic services used to apply the operations.
     * @param delayedTopicServices topic services instance
     */
    public void setDelayedTopicServices(
        DelayedTopicServices delayedTopicServices
    ) {
        // Volatile, so drain threads see the value. It must be set before any ID resolves to a
        // topic, because each forwarding call dereferences it.
        this.delayedTopicServices = delayedTopicServices;
    }

    /**
     * Removals waiting for the next flush; every read and write of this list holds the list's own
     * monitor.
     */
    @GuardedBy("removalBatch")
    private final List<DerivedReferenceTopic> removalBatch = new ArrayList<>();

    public ApplyDelayedOperations(
        TopicTree topicTree
    ) {
        this.topicTree = topicTree;
    }

    @Override
    public void add(int topicId) {
        DerivedReferenceTopic topic = findTopic(topicId);
        logTopic("add", topicId, topic);
        if (topic != null) {
            // The removals read before it go first: one may free the topic's path
            flush();
            delayedTopicServices.delayedPublish(topic);
        }
    }

    @Override
    public void remove(int topicId) {
        DerivedReferenceTopic topic = findTopic(topicId);
        logTopic("remove", topicId, topic);
        if (topic != null) {
            // Batch the removals
            synchronized (removalBatch) {
                // Updates and deltas do not flush, so a removal read before an update still
                // reaches the services after that update.
                removalBatch.add(topic);
            }
        }
    }

    @Override
    public void update(int topicId, IBytes value) {
        DerivedReferenceTopic topic = findTopic(topicId);
        logTopic("update", topicId, topic);
        if (topic != null) {
            delayedTopicServices.delayedUpdate(topic, value);
        }
    }

    @Override
    public void applyDelta(int topicId, IBytes delta) {
        DerivedReferenceTopic topic = findTopic(topicId);
        logTopic("applyDelta", topicId, topic);
        if (topic != null) {
            delayedTopicServices.delayedApplyDelta(topic, delta);
        }
    }

    private static void logTopic(
        String op,
        int topicId,
        Topic topic
    ) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{}({}) -> {}", op, topicId, topic);
        }
    }

    private DerivedReferenceTopic findTopic(int topicId) {
        // A null from the tree passes the cast, and each caller then skips the operation; a topic
        // of another type throws ClassCastException here.
        return (DerivedReferenceTopic) topicTree.getTopicById(topicId);
    }

    @Override
    public void flush() {
        synchronized (removalBatch) {
            if (!removalBatch.isEmpty()) {
                // The list itself is passed, not a copy, and it is cleared once the call returns.
                // Holding the monitor for the whole hand-over keeps concurrent removals out of the
                // batch being sent.
                delayedTopicServices.delayedRemove(removalBatch);
                removalBatch.clear();
            }
        }
    }
}
