package com.dortaria.diffusion.statistics.reporters;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publishers.diffusion.DiffusionPublisher;
import com.dortaria.diffusion.publishers.diffusion.Helper;
import com.dortaria.diffusion.statistics.handlers.TopicStatisticsHandler;
import com.dortaria.diffusion.statistics.reporters.topic.CounterProxy;
import com.dortaria.diffusion.statistics.reporters.topic.GaugeProxy;
import com.dortaria.diffusion.statistics.reporters.topic.MeterProxy;
import com.dortaria.diffusion.statistics.reporters.topic.TimerProxy;
import com.dortaria.diffusion.statistics.reporters.topic.TopicProxy;
import com.dortaria.diffusion.statistics.reporters.topic.TopicProxy.TYPE;
import com.dortaria.diffusion.utils.EscapeChars;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Histogram;
import com.yammer.metrics.Meter;
import com.yammer.metrics.Metric;
import com.yammer.metrics.MetricFilter;
import com.yammer.metrics.MetricRegistry;
import com.yammer.metrics.MetricRegistryListener;
import com.yammer.metrics.ScheduledReporter;
import com.yammer.metrics.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TopicReporter does just that, reports on all the metrics using the
 * DiffusionPublisher.
 */
public class TopicReporter implements Helper, StatisticsReporter<MetricRegistry> {
  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TopicReporter.class);
  /**
   * Used as the name of the publisher that start() creates when no running Diffusion publisher is
   * found.
   */
  public static final String ROOT_NAME = "Topic Statistics Reporter";
  /**
   * Root topic used when the reporter config has no "topic" property.
   */
  public static final String ROOT_TOPIC_NAME = "Metrics";
  /**
   * Map of all the possible TopicProxy classes we have.
   */
  private static final Map<TYPE, TopicProxy<?>> proxies;
  /**
   * Scheduled reporter that periodically publishes the metric values.
   */
  private ScheduledReporter reporter;
  /**
   * A listener that gets called when items added/removed
   * from the Metric Registry.
   */
  private MetricRegistryListener listener;
  /**
   * The configuration object.
   */
  private ReporterConfig config;
  /**
   * Hold onto a reference of the Publisher we created.
   */
  private Publisher publisher;
  /**
   * The root topic where all metrics go.
   */
  private String topic;
  /**
   * The actual topic.
   */
  private Topic root;

  static {
    // Only four types are mapped. HISTOGRAM has no entry, so histograms are skipped by add and
    // report even though a HistogramProxy exists. These instances are static, so every
    // TopicReporter shares them and the metadata each one caches.
    proxies = new HashMap<TopicProxy.TYPE, TopicProxy<?>>();
    proxies.put(TYPE.COUNTER, new CounterProxy());
    proxies.put(TYPE.METER, new MeterProxy());
    proxies.put(TYPE.GAUGE, new GaugeProxy());
    proxies.put(TYPE.TIMER, new TimerProxy());
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    // Requires setConfig to have run first; config is null until then.
    return config.getName();
  }

  /**
   * {@inheritDoc}
   */
  public void setConfig(ReporterConfig config) {
    this.config = config;
    final PropertyConfig p = config.getProperty("topic");
    String topic = null;
    if (p != null) {
      topic = p.getValue();
    }
    if (topic != null) {
      this.topic = topic;
    } else {
      this.topic = ROOT_TOPIC_NAME;
    }

    // Both the bare topic name and its "Diffusion/"-prefixed form are excluded, matching the two
    // places start() may put the topic. This runs on every setConfig call, so calling it again
    // adds the patterns again.
    TopicStatisticsHandler.addExclusionPattern(this.topic);
    TopicStatisticsHandler.addExclusionPattern("Diffusion/" + this.topic);
  }

  /**
   * {@inheritDoc}
   */
  public String getHelperName() {
    return config.getName();
  }

  /**
   * {@inheritDoc}
   */
  public String getHelperTopicName() {
    return topic;
  }

  /**
   * {@inheritDoc}
   */
  public boolean handleTopicMessage(MessageSource source, TopicMessage message) {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean subscription(Client client, Topic topic) {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public void start(MetricRegistry context) {
    try {
      // Register with the DiffusionPublisher if it is running
      final DiffusionPublisher publisher = (DiffusionPublisher) PublisherManager.getPublisherByName("Diffusion");
      // Falls back to a publisher of our own when the Diffusion publisher is absent or not yet
      // started. Either branch leaves root as the parent of every metric topic. this.topic must
      // already be set by setConfig.
      if (publisher == null || !publisher.isStarted()) {
        // we gotta create our own publisher
        this.publisher = Publishers.createPublisher(ROOT_NAME);

        // just add the topic
        root = this.publisher.addTopic(topic);
      } else {
        // register
        root = publisher.getHelperController().register(this);
      }

      this.listener = new TopicMetricListener(this);

      // The listener is added to the registry before the reporter is scheduled. Adding a listener
      // replays metrics already in the registry, so their topics exist before the first one-second
      // report. Any APIException in this block is logged only at debug level and leaves the
      // reporter unscheduled.
      this.reporter = new TopicMetricReporter(this, context, "Topic Metrics", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);

      // add listener
      context.addListener(listener);

      // start reporter to operate every second
      reporter.start(1, TimeUnit.SECONDS);
    } catch (APIException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Unable to start Topics Reporter", e);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void stop(MetricRegistry context) {
    // Expects the same registry that was passed to start(). Does nothing if start() did not complete.
    if (reporter == null) {
      return;
    }
    reporter.stop();
    context.removeListener(listener);
  }

  /**
   * Naively link all '.' in the name and move them to path, keeping the names
   * the same.
   * 
   * @param name being remapped
   * @return the new name
   */
  private static String createTopicName(String name) {
    // Example: "jvm.memory..heap/used" becomes "jvm/memory/heap_used". Each '.' becomes a path
    // level, a run of dots counts as one level, and '/' is flattened to '_'. A leading '.' yields
    // a leading '/'.
    final StringBuilder buf = new StringBuilder(name.length());
    char c;
    for (int i = 0; i < name.length(); i++) {
      c = name.charAt(i);
      // A '/' in a metric name must not create nesting of its own; only '.' does.
      if (c == '/') {
        // replace all '/' with '_' so they are not interpreted as paths
        buf.append('_');
      } else if (c == '.') {
        // turn all '.' in the name into nesting, removing the '.'
        if (i > 0 && name.charAt(i - 1) == '.') {
          // a repeated '.' adds no further nesting
        } else {
          buf.append('/');
        }
      } else {
        // Any other character that is not valid in a topic name is URL-encoded rather than
        // dropped, so distinct names stay distinct.
        if (!TopicSelector.isValidTopicNameCharacter(c)) {
          // escape all other invalid characters
          buf.append(EscapeChars.urlEncode(c));
        } else {
          buf.append(c);
        }
      }
    }
    return buf.toString();
  }

  /**
   * Returns the best TopicProxy for the type.
   * 
   * @param type of metric
   * @return the TopicProxy
   */
  private TopicProxy<?> getProxy(TYPE type) {
    return proxies.get(type);
  }

  /**
   * Adds the topic to the list of all the metrics topics.
   * 
   * @param name of the metric
   * @throws APIException if caught
   */
  private void addTopic(String name) throws APIException {
    root.addTopic(TopicReporter.createTopicName(name));
  }

  /**
   * Removes the topic. If there are any empty parents after the removal of the
   * given topic, then they are removed also.
   * 
   * @param name of the topic
   */
  protected synchronized void removeTopic(String name) {
    // if you can, remove empty paths we have created along the way
    Topic t = root.getTopic(TopicReporter.createTopicName(name));
    // Walks up from the metric's topic, removing each topic that has no children. It stops at
    // root, so root is never removed, and at the first ancestor that still holds other metrics.
    // Example: removing "a.b.c" while "a.x" exists removes "a/b/c" and "a/b", then stops at "a".
    while (t != null && !t.equals(root) && t.getTopics().size() == 0) {
      t.remove();
      t = (Topic) t.getParent();
    }
  }

  /**
   * Translates the given metric into a Diffusion record and publishes it.
   * 
   * @param name of the metric
   * @param metric being reported
   * @param type of the metric to determine which proxy to use
   * @throws APIException if caught publishing the record
   */
  public void report(String name, Metric metric, TYPE type) throws APIException {
    // locate proxy
    final TopicProxy<?> proxy = getProxy(type);
    if (proxy == null) {
      // no proxy then ignore it
      return;
    }

    // The name is mapped exactly as in addTopic, so the publish reaches the topic created when the
    // metric was added.
    proxy.publish(root.getTopic(TopicReporter.createTopicName(name)), metric);
  }

  /**
   * Creates the topic for the metric.
   * 
   * @param name of the metric
   * @param metric being reported
   * @param type of the metric to determine which proxy to use
   * @throws APIException if caught adding the topic
   */
  public synchronized void add(String name, Metric metric, TYPE type) throws APIException {
    // locate proxy
    final TopicProxy<?> proxy = getProxy(type);
    // add is synchronized, so topic creation from concurrent registry callbacks is serialized. An
    // unmapped type gets no topic.
    if (proxy == null) {
      // no proxy then ignore it
      return;
    }

    // Don't do anything with the record but prepare it to
    // be sent later
    addTopic(name);
  }

  /**
   * TopicMetricReporter Publishes all reported metrics as topic messages,
   * creating the topic path if not already defined.
   */
  private static class TopicMetricReporter extends ScheduledReporter {
    /**
     * Our parent.
     */
    private final TopicReporter reporter;

    /**
     * Constructor with our parent.
     * 
     * @param parent
     * @param registry
     * @param name
     * @param filter
     * @param rateUnit
     * @param durationUnit
     */
    protected TopicMetricReporter(TopicReporter parent, MetricRegistry registry, String name, MetricFilter filter,
        TimeUnit rateUnit, TimeUnit durationUnit) {
      // The rate and duration units are handed to ScheduledReporter. The proxies publish the
      // metrics' own getter values.
      super(registry, name, filter, rateUnit, durationUnit);
      this.reporter = parent;
    }

    /**
     * {@inheritDoc}
     */
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
        SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
      // Each entry has its own try block, so one failing metric does not stop the rest of this
      // round or the other types.
      for (Entry<String, Counter> entry : counters.entrySet()) {
        try {
          reporter.report(entry.getKey(), entry.getValue(), TYPE.COUNTER);
        } catch (APIException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to report on Counter", e);
          }
        }
      }
      for (Entry<String, Meter> entry : meters.entrySet()) {
        try {
          reporter.report(entry.getKey(), entry.getValue(), TYPE.METER);
        } catch (APIException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to report on Meter", e);
          }
        }
      }
      for (Entry<String, Gauge> entry : gauges.entrySet()) {
        try {
          reporter.report(entry.getKey(), entry.getValue(), TYPE.GAUGE);
        } catch (APIException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to report on Gauge", e);
          }
        }
      }
      for (Entry<String, Timer> entry : timers.entrySet()) {
        try {
          reporter.report(entry.getKey(), entry.getValue(), TYPE.TIMER);
        } catch (APIException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to report on Timer", e);
          }
        }
      }
      // Histograms reach report but have no proxy, so nothing is published for them.
      for (Entry<String, Histogram> entry : histograms.entrySet()) {
        try {
          reporter.report(entry.getKey(), entry.getValue(), TYPE.HISTOGRAM);
        } catch (APIException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to report on Histogram", e);
          }
        }
      }
    }
  }

  /**
   * TopicMetricListener listens for new metrics and creates the topic namespace
   * for the report values to be published into.
   */
  private static class TopicMetricListener implements MetricRegistryListener {
    /**
     * Our parent.
     */
    private final TopicReporter reporter;

    /**
     * Constructor.
     * 
     * @param parent reporter
     */
    public TopicMetricListener(TopicReporter parent) {
      this.reporter = parent;
    }

    /**
     * {@inheritDoc}
     */
    public void onCounterAdded(String name, Counter counter) {
      // A failure only skips topic creation for this metric. The registry callback itself never
      // throws.
      try {
        reporter.add(name, counter, TYPE.COUNTER);
      } catch (APIException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to handle new Counter", e);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void onCounterRemoved(String name) {
      // Removal works from the name alone, so every metric type is removed the same way.
      reporter.removeTopic(name);
    }

    /**
     * {@inheritDoc}
     */
    public void onGaugeAdded(String name, Gauge<?> gauge) {
      try {
        reporter.add(name, gauge, TYPE.GAUGE);
      } catch (APIException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to handle new Gauge", e);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void onGaugeRemoved(String name) {
      reporter.removeTopic(name);
    }

    /**
     * {@inheritDoc}
     */
    public void onHistogramAdded(String name, Histogram histogram) {
      try {
        reporter.add(name, histogram, TYPE.HISTOGRAM);
      } catch (APIException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to handle new Histogram", e);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void onHistogramRemoved(String name) {
      reporter.removeTopic(name);
    }

    /**
     * {@inheritDoc}
     */
    public void onMeterAdded(String name, Meter meter) {
      try {
        reporter.add(name, meter, TYPE.METER);
      } catch (APIException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to handle new Meter", e);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void onMeterRemoved(String name) {
      reporter.removeTopic(name);
    }

    /**
     * {@inheritDoc}
     */
    public void onTimerAdded(String name, Timer timer) {
      try {
        reporter.add(name, timer, TYPE.TIMER);
      } catch (APIException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to handle new Timer", e);
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public void onTimerRemoved(String name) {
      reporter.removeTopic(name);
    }
  }

}
