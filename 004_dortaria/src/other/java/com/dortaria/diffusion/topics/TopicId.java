package com.dortaria.diffusion.topics;

import net.jcip.annotations.Immutable;

/**
 * 32-bit signed topic identifier allocated for each unique topic name.
 *
 */
@Immutable
public final class TopicId {
    /** An unknown topic id. */
    public static final int UNKNOWN = -1; // TopicId == 0xFFFFFFFF

    private final int theTopicNumber;

    /**
     * Constructor.
     *
     * @param topicNumber
     *            int. The topic number.
     */
    public TopicId(int topicNumber) {
        super();

        theTopicNumber = topicNumber;
    }

    /**
     * @return {@link Integer} representing this topic number.
     */
    public int toInt() {
        return theTopicNumber;
    }

    @Override
    public int hashCode() {
        // The topic number itself is the hash, which is consistent with equals comparing only that
        // number.
        return theTopicNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // This is an exact class check. Because TopicId is final, it behaves like instanceof.
        if (o == null || !TopicId.class.equals(o.getClass())) {
            return false;
        }

        return ((TopicId) o).theTopicNumber == theTopicNumber;
    }

    @Override
    public String toString() {
        return Integer.toString(theTopicNumber);
    }
}
