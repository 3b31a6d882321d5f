/*
 * Publishes a gauge's current value to its topic as a one-field delta whenever TopicProxy.update
 * calls doPublish.
 */
package com.dortaria.diffusion.statistics.reporters.impl.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Gauge;

/**
 * Proxy Metric interface to Topic.
 */
public class GaugeProxy extends TopicProxy<Gauge<?>> {


    public GaugeProxy(Gauge<?> metric, Topic topic) {
        super(metric, topic);
    }

    @Override
    protected void doPublish(Topic topic, Gauge<?> metric) throws APIException {
        // String.valueOf turns a null gauge value into the text "null" rather than throwing.
        topic.publishDeltaMessage(String.valueOf(metric.getValue()));
    }
}
