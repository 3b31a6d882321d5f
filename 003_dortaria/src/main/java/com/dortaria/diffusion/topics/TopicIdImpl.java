package com.dortaria.diffusion.topics;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicId} based on number.
 */
@Immutable
public final class TopicIdImpl implements TopicId {

    private final int theTopicNumber;

    /**
     * Constructor.
     *
     * @param topicNumber the number identifying the topic
     */
    public TopicIdImpl(int topicNumber) {
        theTopicNumber = topicNumber;
    }

    /**
     * @return the internal number associated with the topic
     */
    public int getTopicNumber() {
        return theTopicNumber;
    }

    @Override
    public int hashCode() {
        // The number alone defines identity, so it serves as the hash code and agrees with equals.
        return theTopicNumber;
    }

    @Override
    public boolean equals(Object obj) {
        // Exact class comparison, not instanceof: only another TopicIdImpl with the same number is
        // equal.
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        } else {
            TopicIdImpl alias = (TopicIdImpl) obj;
            return alias.theTopicNumber == theTopicNumber;
        }
    }

    @Override
    public String toString() {
        return Integer.toString(theTopicNumber);
    }
}
