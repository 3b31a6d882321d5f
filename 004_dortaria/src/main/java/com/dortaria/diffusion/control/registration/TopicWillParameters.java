package com.dortaria.diffusion.control.registration;

import net.jcip.annotations.Immutable;

/**
 * The parameters of a will registered for a topic path: what is done to the
 * topics when the session that registered it closes.
 *
 */
@Immutable
public final class TopicWillParameters {

    /**
     * The action of a will.
     */
    public enum Will {
        /**
         * Remove the topics at and below the path.
         */
        REMOVE_TOPICS
    }

    private final String theTopicPath;
    private final Will theWill;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param will the action of the will
     */
    public TopicWillParameters(String topicPath, Will will) {
        theTopicPath = topicPath;
        theWill = will;
    }

    public String getTopicPath() {
        return theTopicPath;
    }

    public Will getWill() {
        return theWill;
    }

    @Override
    public int hashCode() {
        return theTopicPath.hashCode() * 31 + theWill.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TopicWillParameters other = (TopicWillParameters) o;
        return theTopicPath.equals(other.theTopicPath) && theWill == other.theWill;
    }

    @Override
    public String toString() {
        return "TopicWillParameters [" + theTopicPath + ", " + theWill + "]";
    }
}
