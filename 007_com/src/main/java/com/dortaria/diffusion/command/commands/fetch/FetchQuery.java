package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A query for the topics that a selector selects within a range of paths,
 * with their values and properties as asked.
 */
@Immutable
public final class FetchQuery {

    private final String theSelector;
    private final FetchRange theRange;
    private final Set<TopicType> theTopicTypes;
    private final boolean isWithValues;
    private final boolean isWithProperties;
    private final int theLimit;
    private final int theMaximumResultSize;

    /**
     * Constructor.
     *
     * @param selector the topic selector expression
     * @param range the range of paths
     * @param topicTypes the types of topic to return
     * @param withValues true to return values
     * @param withProperties true to return properties
     * @param limit the query return limit (if positive, the first N results;
     *        if negative, the last N results; zero for no limit)
     * @param maximumResultSize the maximum result size
     */
    public FetchQuery(
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) {

        theSelector = selector;
        theRange = range;
        theTopicTypes = topicTypes;
        isWithValues = withValues;
        isWithProperties = withProperties;
        theLimit = limit;
        theMaximumResultSize = maximumResultSize;
    }

    public String getSelector() {
        return theSelector;
    }

    public FetchRange getRange() {
        return theRange;
    }

    public Set<TopicType> getTopicTypes() {
        return theTopicTypes;
    }

    public boolean isWithValues() {
        return isWithValues;
    }

    public boolean isWithProperties() {
        return isWithProperties;
    }

    public int getLimit() {
        return theLimit;
    }

    public int getMaximumResultSize() {
        return theMaximumResultSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            theSelector,
            theRange,
            theTopicTypes,
            isWithValues,
            isWithProperties,
            theLimit,
            theMaximumResultSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchQuery)) {
            return false;
        }
        final FetchQuery other = (FetchQuery) obj;
        return theSelector.equals(other.theSelector) &&
            theRange.equals(other.theRange) &&
            theTopicTypes.equals(other.theTopicTypes) &&
            isWithValues == other.isWithValues &&
            isWithProperties == other.isWithProperties &&
            theLimit == other.theLimit &&
            theMaximumResultSize == other.theMaximumResultSize;
    }

    @Override
    public String toString() {
        return "FetchQuery [Selector=" + theSelector + ", Range=" + theRange +
            ", TopicTypes=" + theTopicTypes + ", WithValues=" + isWithValues +
            ", WithProperties=" + isWithProperties + ", Limit=" + theLimit +
            ", MaximumResultSize=" + theMaximumResultSize + "]";
    }
}
