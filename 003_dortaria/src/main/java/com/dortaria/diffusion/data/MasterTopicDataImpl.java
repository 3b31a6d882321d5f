package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.topic.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for topics that publish data to a dynamic set of local slave
 * topics.
 *
 */
public abstract class MasterTopicDataImpl extends PublishingTopicDataImpl {

    /**
     * The set of slave child topics of this topic, or null if there are none.
     */
    private volatile Set<SlaveTopicDataImpl> theSlaves = null;

    /**
     * Add a slave topic as a child of this topic.
     *
     * @param slave
     *            the slave topic data.
     */
    // NB synchronized with removeSlave
    synchronized final void addSlave(final SlaveTopicDataImpl slave) {
        // the set is created lazily on the first slave
        if (theSlaves == null) {
            // LinkedHashSet keeps slaves in the order they were added, so iteration follows that
            // order.
            theSlaves = new LinkedHashSet<SlaveTopicDataImpl>(2);
        }
        theSlaves.add(slave);
    }

    /**
     * Remove a slave topic from this topics set of slave topics.
     *
     * @param slave
     *            the slave topic data.
     */
    // NB synchronized with addSlave
    synchronized final void removeSlave(final SlaveTopicDataImpl slave) {
        if (theSlaves != null) {
            theSlaves.remove(slave);
            if (theSlaves.isEmpty()) {
                // drop the empty set once the last slave is removed
                theSlaves = null;
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final boolean hasSlaves() {
        // removeSlave drops the set once it becomes empty, so a null set and an empty set both
        // mean no slaves.
        return theSlaves != null && ! theSlaves.isEmpty();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final List<PublishingTopicDataImpl> getOthers() {
        if (theSlaves == null) {
            return Collections.<PublishingTopicDataImpl>emptyList();
        }
        // Returns a copy, so changes made through the returned list never reach the slave set.
        return new ArrayList<PublishingTopicDataImpl>(theSlaves);
    }

    /**
     * {@inheritDoc}.
     *
     * Also removes the topics of all slaves.
     */
    @Override
    public final void topicRemoved() {
        // Each slave's topic is removed before the set is cleared and before the superclass
        // handles this topic's own removal.
        for (final TopicDataImpl other : getOthers()) {
            final Topic otherTopic = other.getTopic();
            if (otherTopic != null) {
                otherTopic.remove();
            }
        }

        theSlaves = null;
        super.topicRemoved();
    }

    @Override
    protected final void removeTopicLoadMessage() {
        super.removeTopicLoadMessage();
        // Reads the volatile field once, so a concurrent removeSlave or topicRemoved setting it to
        // null cannot cause a failure between the check and the loop.
        final Set<SlaveTopicDataImpl> slaves = theSlaves;
        if (slaves != null) {
            for (final SlaveTopicDataImpl slave : slaves) {
                slave.removeTopicLoadMessage();
            }
        }
    }
}
