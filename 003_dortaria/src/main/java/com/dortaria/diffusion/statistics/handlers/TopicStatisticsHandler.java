/*
 * Counts topics server-wide and, when monitoring is enabled, starts statistics on each new topic
 * whose name does not begin with an exclusion prefix. The constructor replays every topic already
 * in the topic tree through topicAdded before listening for additions and removals. Those events
 * move a topic count and addition and deletion meters held in a fixed map.
 */
package com.dortaria.diffusion.statistics.handlers;

import com.dortaria.diffusion.api.config.TopicStatisticsConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.statistics.StatisticsHandlerMBean;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Meter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Statistics handler for Topic Statistics. This capture server wide stats
 * about topics and enables statistics collection on all topics.
 */
public class TopicStatisticsHandler
		implements StatisticsHandler<Metric>, MetricSet, TopicTreeListener, StatisticsHandlerMBean, Manageable {

	private final static String NAME = "server.topics";

	private final static String MANAGEMENT_TYPE = "Statistics";
	private final static String MANAGEMENT_NAME = "Topic Statistics Handler";
	/**
	 * Static, so prefixes added through any instance or by other callers apply to every handler;
	 * copy-on-write lets isExcluded iterate while patterns are being added.
	 */
	private static final List<String> exclusionPatterns = new CopyOnWriteArrayList<String>();

	/**
	 * The number of topics defined on the server.
	 */
	private final Counter count = new Counter();

	/**
	 * Rate of topic additions
	 */
	private final Meter additions = new Meter();

	/**
	 * Rate of topic deletions
	 */
	private final Meter deletions = new Meter();

	/**
	 * Are topic statistics enabled
	 */
	private volatile boolean enabledTopics;

	private final Map<String, Metric> metrics = new HashMap<>();

	public TopicStatisticsHandler(TopicStatisticsConfig config) {
		this.enabledTopics = config.isInstanceMonitoringEnabled();
		this.metrics.put("server.topics.count", count);

		this.metrics.put("server.topics.additions", additions);
		this.metrics.put("server.topics.deletions", deletions);

		// Appended on each construction, so a second handler adds a duplicate; duplicates only
		// repeat the same prefix test.
		addExclusionPattern("Diffusion/MBeans"); // sensible default

		// Setup the existing topics.
		for (Topic topic : Publishers.getTopicTree().getAllTopics()) {
			this.topicAdded(topic);
		}

		// Listen for Topic changes.
		Publishers.getTopicTree().addTopicTreeListener(this);
	}

	@Override
	public String getName() {
		return NAME;
	}

	public static void addExclusionPattern(String pattern) {
		exclusionPatterns.add(pattern);
	}

	public static List<String> getExclusionPattern(String pattern) {
		return exclusionPatterns;
	}

	public boolean isExcluded(String name) {
		for (String pattern : exclusionPatterns) {
			// Plain prefix match with no separator check: Diffusion/MBeans/a and Diffusion/MBeansX
			// are both excluded. With no patterns, nothing is excluded.
			if (name.startsWith(pattern)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<String, Metric> getMetrics() {
		return metrics;
	}

	@Override
	public void topicAdded(Topic topic) {
		count.inc();
		additions.mark();
		// Exclusion is checked only when a topic is added, so patterns added later do not affect
		// topics whose statistics already started.
		if (enabledTopics) {
			if (!isExcluded(topic.getName())) {
				topic.startStatistics();
			}
		}
	}

	@Override
	public void topicRemoved(String topicName) {
		// Removal supplies only a name, so this handler does not stop statistics on the removed
		// topic.
		count.dec();
		deletions.mark();
	}

	/**
	 * Reference changes leave the count and meters unchanged.
	 */
	@Override
	public void topicReferenceChanged(Topic topic) {
	}

	@Override
	public String getManagementType() {
		return MANAGEMENT_TYPE;
	}

	@Override
	public String getManagementName() {
		return MANAGEMENT_NAME;
	}

	@Override
	public boolean isInstanceStatisticsEnabled() {
		return enabledTopics;
	}

	/**
	 * Affects only topics added after the change.
	 */
	@Override
	public void setInstanceStatisticsEnabled(boolean enabled) {
		this.enabledTopics = enabled;
	}

}
