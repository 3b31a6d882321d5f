package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The interface for topic tree plugin filters
 * Interface used by topic tree plugins to perform topic selection.
 */
public interface TopicTreeNodeSelector {

    /**
     * Select the non hidden child topics
     * @param set
     *            topic set to populate
     * @param topicFilters
     *            the topic selectors
     * @param maxDepth
     *            the maximum depth to return detail on.
     *            <p>
     *            For example:
     *            <dl>
     *            <dt>0</dt>
     *            <dd>Do not return any detail</dd>
     *            <dt>1</dt>
     *            <dd>Return details of the children of the current topic</dd>
     *            <dt>3</dt>
     *            <dd>Return details of the children of their children etc.</dd>
     *            </dl>
     * @param onlySubscribed
     *            if true only return topics with subscriptions
     * @param excludeMasterOwnedContent
     *            if true do not return MASTER content
     */
    void selectChildTopics(final Set<Topic> set,
                           final List<Pattern> topicFilters,
                           final int maxDepth,
                           final boolean onlySubscribed,
                           final boolean excludeMasterOwnedContent);

    /**
     * Select the non hidden child topics
     * @param set
     *            topic set to populate
     * @param topicFilter
     *            the topic selector
     * @param onlySubscribed
     *            if true only return topics with subscriptions
     * @param excludeMasterOwnedContent
     *            if true do not return MASTER content
     */
    void selectChildTopics(final Set<Topic> set,
                                  final Pattern topicFilter,
                                  final boolean onlySubscribed,
                                  final boolean excludeMasterOwnedContent);
}
