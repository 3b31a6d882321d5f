/*
 * Publishes a meter's count and its rate figures to its topic as one delta message whenever
 * TopicProxy.update calls doPublish.
 */
package com.dortaria.diffusion.statistics.reporters.impl.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Meter;

/**
 * Proxy Metric interface to Topic.
 */
public class MeterProxy extends TopicProxy<Meter> {


    public MeterProxy(Meter metric, Topic topic) {
        super(metric, topic);
    }

    @Override
    protected void doPublish(Topic topic, Meter metric) throws APIException {
        // The message does not name its fields, so only their order tells them apart: count, mean
        // rate, then the 1-, 5- and 15-minute rates.
        topic.publishDeltaMessage(
                String.valueOf(metric.getCount()),
                String.valueOf(metric.getMeanRate()),
                String.valueOf(metric.getOneMinuteRate()),
                String.valueOf(metric.getFiveMinuteRate()),
                String.valueOf(metric.getFifteenMinuteRate()));
    }
}
