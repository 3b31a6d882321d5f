/*
 * Pairs one metric with one topic for publishing. update hands both to the subclass's doPublish
 * and catches any APIException, so a failed publish never reaches the caller and is logged only at
 * debug level.
 */
package com.dortaria.diffusion.statistics.reporters.impl.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Metric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopicProxy<T extends Metric> {

    private final static Logger LOG = LoggerFactory.getLogger(TopicProxy.class);

    private final T theMetric;

    private final Topic theTopic;

    public TopicProxy(T metric, Topic topic) {
        theMetric = metric;
        theTopic = topic;
    }

    public void update() {
        try {
            doPublish(theTopic, theMetric);
        } catch (APIException e) {
            // The exception object is not passed to the logger, so the debug line shows only the
            // metric and the topic.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to publish metric {} for topic {}",
                        theMetric, theTopic);
            }
        }
    }

    public Topic getTopic() {
        return theTopic;
    }

    public T getMetric() {
        return theMetric;
    }

    /**
     * Subclasses format the metric into a message and publish it. Throwing APIException leaves
     * update to log the failure.
     */
    protected abstract void doPublish(Topic topic, T metric)
            throws APIException;
}
