/*
 * Publishes the metrics of a MetricRegistry as a tree of topics under one root topic, so
 * subscribers can follow metric values. The constructor reads the "topic" and "interval"
 * properties, and start then creates or registers the root topic. Start then schedules a task that
 * updates every proxy each interval and adds a registry listener. The listener creates a topic and
 * proxy for each metric added to the registry, and drops both when the metric is removed. The
 * proxies map is shared between the scheduled task and the listener callbacks. A read/write lock
 * keeps topic creation from overlapping with the pruning of empty topics.
 */
package com.dortaria.diffusion.statistics.reporters.impl;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.config.ReporterConfig;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.publishers.diffusion.DiffusionPublisher;
import com.dortaria.diffusion.publishers.diffusion.Helper;
import com.dortaria.diffusion.statistics.StatisticsReporter;
import com.dortaria.diffusion.statistics.collectors.aggregate.AggregateTopicStatisticsCollector;
import com.dortaria.diffusion.statistics.reporters.impl.topic.CounterProxy;
import com.dortaria.diffusion.statistics.reporters.impl.topic.GaugeProxy;
import com.dortaria.diffusion.statistics.reporters.impl.topic.HistogramProxy;
import com.dortaria.diffusion.statistics.reporters.impl.topic.MeterProxy;
import com.dortaria.diffusion.statistics.reporters.impl.topic.TimerProxy;
import com.dortaria.diffusion.statistics.reporters.impl.topic.TopicProxy;
import com.dortaria.diffusion.utils.EscapeChars;
import com.yammer.metrics.Counter;
import com.yammer.metrics.Gauge;
import com.yammer.metrics.Histogram;
import com.yammer.metrics.Meter;
import com.yammer.metrics.MetricRegistry;
import com.yammer.metrics.MetricRegistryListener;
import com.yammer.metrics.Timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics Statistics Reporter that will post metric updates to a Diffusion Topic Tree.
 *
 */
public class TopicReporter implements Helper, StatisticsReporter {

    private static final Logger LOG = LoggerFactory.getLogger(TopicReporter.class);
    private static final String ROOT_NAME = "Topic Statistics Reporter";
    private static final Integer INTERVAL_DEFAULT = 1;
    private static final String TOPIC_DEFAULT = "Metrics";

    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Reused buffer for createTopicName, which is synchronized so that two callers never build
     * names in it at once.
     */
    private final StringBuilder nameBuilder = new StringBuilder();
    /**
     * Keyed by the registry metric name. The scheduled task iterates it while listener callbacks
     * add and remove entries, hence a concurrent map.
     */
    private final ConcurrentMap<String, TopicProxy<?>> proxies = new ConcurrentHashMap<String, TopicProxy<?>>(128, 0.75f, 4);
    private final ReporterConfig config;
    private final MetricRegistry registry;
    /**
     * Stays null until setTopicRoot succeeds. The listener that calls addTopic is only registered
     * after start has checked it is non-null.
     */
    private Topic root;
    private String topicName = TOPIC_DEFAULT;
    private Integer interval = INTERVAL_DEFAULT;
    @GuardedBy("this")
    private TopicMetricReporter reporter;
    @GuardedBy("this")
    private MetricRegistryListener listener;

    /**
     * @param config the reporter configuration
     * @param registry the metric registry.
     */
    public TopicReporter(ReporterConfig config, MetricRegistry registry) {
        this.config = config;
        this.registry = registry;

        setConfigDefaults();
    }

    @Override
    public String getName() {
        return this.config.getName();
    }

    @Override
    public void start() {
        try {
            // A configured interval of 0 or -5 stops here, before any root topic is created or
            // anything is scheduled.
            if (this.interval < 1) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unable to start Topics Reporter, interval must be at least {} second, {} given.",
                        INTERVAL_DEFAULT,
                        this.interval);
                }

                return;
            }

            setTopicRoot();

            // setTopicRoot only logs an APIException and leaves root null, so this check is the
            // only sign that root creation failed.
            if (this.root == null) {
                return;
            }

            // The listener is added only after the update task is scheduled successfully. If
            // scheduling throws, no listener is registered and the catch below only logs.
            synchronized (this) {
                this.listener = new TopicMetricListener(this);
                this.reporter = new TopicMetricReporter(this.proxies);

                this.reporter.start(this.interval, TimeUnit.SECONDS);
                this.registry.addListener(this.listener);
            }
        } catch (APIException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to start Topics Reporter", e);
            }
        }
    }

    @Override
    public void stop() {
        // Acts only if start got as far as creating the reporter, so calling stop without a
        // successful start does nothing.
        synchronized (this) {
            if (this.reporter != null) {
                this.reporter.stop();
                this.registry.removeListener(this.listener);
            }
        }
    }


    @Override
    public String getHelperName() {
        return this.config.getName();
    }

    @Override
    public String getHelperTopicName() {
        return this.topicName;
    }

    @Override
    public boolean handleTopicMessage(MessageSource source, TopicMessage message) {
        return false;
    }

    @Override
    public boolean subscription(Client client, Topic topic) {
        return false;
    }

    void setConfigDefaults() {
        // A missing or empty "topic" value keeps "Metrics". A missing or unparsable "interval"
        // keeps 1 second and is logged at debug level only. A parsed value below 1 is accepted
        // here but rejected later by start.
        PropertyConfig topic = this.config.getProperty("topic");

        if (topic != null) {
            String topicName = topic.getValue();
            if (topicName != null && !topicName.isEmpty()) {
                this.topicName = topicName;
            }
        }

        PropertyConfig interval = this.config.getProperty("interval");
        if (interval != null) {
            String intervalValue = interval.getValue();
            if (intervalValue != null) {
                try {
                    this.interval = Integer.valueOf(intervalValue);
                } catch (NumberFormatException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Unable to parse {} as integer for Topic Reporter 'interval' property", intervalValue, e);
                    }
                }
            }
        }

        // Both the plain name and the name prefixed with "Diffusion/" are registered, covering
        // either place setTopicRoot may put the root.
        AggregateTopicStatisticsCollector.addExclusionPattern(this.topicName);
        AggregateTopicStatisticsCollector.addExclusionPattern("Diffusion/" + this.topicName);
    }

    void setTopicRoot() {
        // If a started publisher named "Diffusion" exists, this reporter registers with its helper
        // controller, which supplies the root topic. Otherwise a separate publisher is created and
        // the topic is added to it directly.
        DiffusionPublisher diffusion = (DiffusionPublisher) Publishers.getPublisherByName("Diffusion");

        try {

            if (diffusion == null || !diffusion.isStarted()) {
                this.root = Publishers.createPublisher(ROOT_NAME).addTopic(this.topicName);
            } else {
                this.root = diffusion.getHelperController().register(this);
            }
        } catch (APIException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to start Topics Reporter, root topic could not be created.", e);
            }
        }
    }

    /**
     * Maps a dotted metric name to a topic path. Each '/' becomes '_', and a run of dots becomes a
     * single '/'. Characters that are invalid in topic names are URL-encoded. For example,
     * "jvm.memory/heap..used" becomes "jvm/memory_heap/used". A leading dot also yields '/', since
     * the i <= 0 test treats it as the first of a run.
     */
    synchronized String createTopicName(String name) {
        this.nameBuilder.setLength(0);

        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);

            if (ch == '/') {
                this.nameBuilder.append('_');
            } else if (ch == '.') {
                if (i <= 0 || name.charAt(i - 1) != '.') {
                    this.nameBuilder.append('/');
                }
            } else if (!TopicSelector.isValidTopicNameCharacter(ch)) {
                this.nameBuilder.append(EscapeChars.urlEncode(ch));
            } else {
                this.nameBuilder.append(ch);
            }
        }

        return this.nameBuilder.toString();
    }

    /**
     * The read lock lets several listener callbacks create topics at once. It blocks them while
     * remove holds the write lock, so a branch being created is not pruned halfway.
     */
    Topic addTopic(String name) throws APIException {
        this.lock.readLock().lock();

        try {
            return this.root.addTopic(createTopicName(name));
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * If the name is already present, the existing proxy is kept and the new one is ignored.
     */
    void add(String name, TopicProxy<?> proxy) {
        this.proxies.putIfAbsent(name, proxy);
    }

    /**
     * Removes the proxy first, so the scheduled task stops updating it. It then prunes topics
     * upward under the write lock.
     */
    void remove(String name) {
        TopicProxy<?> proxy = this.proxies.remove(name);

        if (proxy != null) {
            this.lock.writeLock().lock();

            try {
                // Starting at the metric's own topic, each topic with no children is removed
                // before moving to its parent. The walk stops at the root or at the first topic
                // that still has children. For metric "a.b.c" (topic a/b/c), if no other metric
                // lives under a, the topics c, b and a are removed in that order.
                for (Topic parent = proxy.getTopic(); parent.getTopics().size() == 0 && !parent.equals(this.root); parent = (Topic) parent.getParent()) {
                    parent.remove();
                }
            } finally {
                this.lock.writeLock().unlock();
            }
        }
    }

    /**
     * Holds the periodic job that pushes the current value of every registered proxy to its topic.
     */
    private static class  TopicMetricReporter {
        private final RunnableTask runner;
        private ScheduledFuture<?> future;

        /**
         * @param proxies - the map of proxies
         */
        public TopicMetricReporter(final Map<String, TopicProxy<?>> proxies) {
            this.runner = new RunnableTask() {
                @Override
                public void run() {
                    // Iteration over a ConcurrentHashMap view does not throw when entries are
                    // added or removed during the loop. A proxy added mid-run may be skipped until
                    // the next interval.
                    for (TopicProxy<?> proxy : proxies.values()) {
                        proxy.update();
                    }
                }
            };
        }

        public void start(long period, TimeUnit unit) throws APIException {
            // The first run has zero delay, so topics get values as soon as start returns.
            this.future = ThreadService.schedule(this.runner, 0l, period, unit, true);
        }

        public void stop() {
            if (this.future != null) {
                // Cancelling with true interrupts a run that is in progress.
                this.future.cancel(true);
            }
        }
    }

    /**
     * Bridges registry events to the reporter. Each add callback builds the topic path from the
     * metric name and wraps the metric in the matching proxy type. Each remove callback prunes by
     * name.
     */
    private static class TopicMetricListener implements MetricRegistryListener {
        private final TopicReporter reporter;

        /**
         * @param parent the TopicReporter
         */
        public TopicMetricListener(TopicReporter parent) {
            this.reporter = parent;
        }

        @Override
        public void onCounterAdded(String name, Counter counter) {
            try {
                // addTopic runs before the proxy is stored. If it throws APIException, nothing is
                // added to the map and the metric is never reported.
                CounterProxy proxy = new CounterProxy(counter, this.reporter.addTopic(name));

                this.reporter.add(name, proxy);
            } catch (APIException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to handle new Counter", e);
                }
            }
        }

        @Override
        public void onCounterRemoved(String name) {
            this.reporter.remove(name);
        }

        @Override
        public void onGaugeAdded(String name, Gauge<?> gauge) {
            try {
                GaugeProxy proxy = new GaugeProxy(gauge, this.reporter.addTopic(name));

                this.reporter.add(name, proxy);
            } catch (APIException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to handle new Gauge", e);
                }
            }
        }

        @Override
        public void onGaugeRemoved(String name) {
            this.reporter.remove(name);
        }

        @Override
        public void onHistogramAdded(String name, Histogram histogram) {
            try {
                HistogramProxy proxy = new HistogramProxy(histogram, this.reporter.addTopic(name));

                this.reporter.add(name, proxy);
            } catch (APIException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to handle new Histogram", e);
                }
            }
        }

        @Override
        public void onHistogramRemoved(String name) {
            this.reporter.remove(name);
        }

        @Override
        public void onMeterAdded(String name, Meter meter) {
            try {
                MeterProxy proxy = new MeterProxy(meter, this.reporter.addTopic(name));

                this.reporter.add(name, proxy);
            } catch (APIException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to handle new Meter", e);
                }
            }
        }

        @Override
        public void onMeterRemoved(String name) {
            this.reporter.remove(name);
        }

        @Override
        public void onTimerAdded(String name, Timer timer) {
            try {
                TimerProxy proxy = new TimerProxy(timer, this.reporter.addTopic(name));

                this.reporter.add(name, proxy);
            } catch (APIException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Unable to handle new Timer", e);
                }
            }
        }

        @Override
        public void onTimerRemoved(String name) {
            this.reporter.remove(name);
        }
    }
}
