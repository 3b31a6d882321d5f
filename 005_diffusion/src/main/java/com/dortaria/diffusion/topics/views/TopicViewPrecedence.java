package com.dortaria.diffusion.topics.views;

/**
 * Determines the precedence of this topic view compared to another for mapping topics
 */
@SuppressWarnings("synthetic-access")
public interface TopicViewPrecedence {

    /**
     * @param otherTopicView the other topic view.
     *
     * @return {@code true} if this topic view precedes {@code otherTopicView},
     *         otherwise {@code false}.
     */
    boolean precedes(TopicViewModel thisTopicView, TopicViewModel otherTopicView);

}
