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
        final Set<SlaveTopicDataImpl> slaves = theSlaves;
        return slaves != null && ! slaves.isEmpty();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected final List<PublishingTopicDataImpl> getOthers() {
        synchronized (this) {
            final Set<SlaveTopicDataImpl> slaves = theSlaves;
            if (slaves == null) {
                return Collections.<PublishingTopicDataImpl>emptyList();
            }
            // Returns a copy, so changes made through the returned list never reach the slave set.
            return new ArrayList<PublishingTopicDataImpl>(slaves);
        }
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
        // Copies the slave set under the lock, so a concurrent addSlave, removeSlave or
        // topicRemoved cannot cause a failure between the check and the loop.
        final List<SlaveTopicDataImpl> slaves;
        synchronized (this) {
            final Set<SlaveTopicDataImpl> current = theSlaves;
            slaves = current == null ? null : new ArrayList<SlaveTopicDataImpl>(current);
        }
        if (slaves != null) {
            for (final SlaveTopicDataImpl slave : slaves) {
                slave.removeTopicLoadMessage();
            }
        }
    }
}
