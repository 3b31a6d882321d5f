package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics.TopicMetricCollector;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link TopicMetricCollector}.
 *
 */
@Immutable
public final class TopicMetricCollectorImpl extends AbstractMetricCollector
    implements TopicMetricCollector {

    private final String topicSelector;
    private final boolean groupByTopicType;
    private final int groupByPathPrefixParts;
    private final boolean groupByTopicView;

    /**
     * Constructor.
     *
     * @param name the metric collector name
     * @param exportToPrometheus true if the metric should by exported to
     *        prometheus, false otherwise.
     * @param maximumGroups the maximum number of groups; must be positive
     * @param topicSelector the topic selector expression
     * @param groupByTopicType true if metrics are to be grouped by topic type,
     *        false otherwise
     * @param groupByPathPrefixParts the number of initial path segments to group
     *        on. Zero means do not group on path segments
     * @param groupByTopicView true if metrics are to be grouped by topic view, false otherwise
     * @throws IllegalArgumentException if name is empty, maximumGroups is not
     *         positive or groupByPathPrefixParts is negative
     */
    public TopicMetricCollectorImpl(
        String name,
        boolean exportToPrometheus,
        @SuppressWarnings("InconsistentOverloads") int maximumGroups,
        String topicSelector,
        boolean groupByTopicType,
        int groupByPathPrefixParts,
        boolean groupByTopicView) throws IllegalArgumentException {

        // The superclass checks name and maximumGroups first, so those errors are reported before
        // a bad groupByPathPrefixParts.
        super(name, exportToPrometheus, maximumGroups);
        this.groupByTopicView = groupByTopicView;
        // Zero is allowed and means no grouping on path segments. Only negative values are
        // rejected.
        if (groupByPathPrefixParts < 0) {
            throw new IllegalArgumentException(
                "groupByPathPrefixParts must be non-negative: " + groupByPathPrefixParts);
        }
        // topicSelector is not checked for null, but hashCode and equals dereference it, so it
        // must be non-null.
        this.topicSelector = topicSelector;
        this.groupByTopicType = groupByTopicType;
        this.groupByPathPrefixParts = groupByPathPrefixParts;
    }

    @Override
    public String getTopicSelector() {
        return topicSelector;
    }

    @Override
    public boolean groupsByTopicType() {
        return groupByTopicType;
    }

    @Override
    public boolean groupsByTopicView() {
        return groupByTopicView;
    }

    @Override
    public int groupByPathPrefixParts() {
        return groupByPathPrefixParts;
    }

    @Override
    public int hashCode() {
        // Combines the superclass fields with every field that equals compares, so equal
        // collectors hash equally.
        int result = super.hashCode();
        result = 31 * result + topicSelector.hashCode();
        result = 31 * result + groupByPathPrefixParts;
        result = 31 * result + Boolean.hashCode(groupByTopicType);
        result = 31 * result + Boolean.hashCode(groupByTopicView);
        return result;
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so this matches only instances of this exact class.
        if (!(o instanceof TopicMetricCollectorImpl)) {
            return false;
        }
        final TopicMetricCollectorImpl other = (TopicMetricCollectorImpl) o;
        return super.equalFields(other) &&
            topicSelector.equals(other.topicSelector) &&
            groupByPathPrefixParts == other.groupByPathPrefixParts &&
            groupByTopicType == other.groupByTopicType &&
            groupByTopicView == other.groupByTopicView;
    }

    @Override
    public String toString() {
        return super.toString() +
            ", topicSelector=" + topicSelector +
            ", groupByTopicType=" + groupByTopicType +
            ", groupByTopicView=" + groupByTopicView +
            ", groupByPathPrefixParts=" + groupByPathPrefixParts;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // The superclass supplies a fresh, ordered map. The topic entries are appended after name,
        // prometheus and maximumGroups.
        Map<String, Object> context = super.getJournableContext();
        context.put("type", "topic");
        context.put("selector", topicSelector);
        context.put("groupByTopicType", groupByTopicType);
        context.put("groupByPathPrefixParts", groupByPathPrefixParts);
        context.put("groupByTopicView", groupByTopicView);
        return context;
    }

}
