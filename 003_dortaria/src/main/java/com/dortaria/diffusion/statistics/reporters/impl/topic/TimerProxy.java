/*
 * Publishes a timer's count, distribution statistics and rates to its topic as one delta message
 * whenever TopicProxy.update calls doPublish.
 */
package com.dortaria.diffusion.statistics.reporters.impl.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Snapshot;
import com.yammer.metrics.Timer;

/**
 * Proxy Metric interface to Topic.
 */
public class TimerProxy extends TopicProxy<Timer> {


    public TimerProxy(Timer metric, Topic topic) {
        super(metric, topic);
    }

    @Override
    protected void doPublish(Topic topic, Timer metric) throws APIException {
        // One snapshot is taken up front, so min, max, mean, standard deviation, median and
        // percentiles all come from the same set of samples.
        Snapshot snapshot = metric.getSnapshot();
        // There are fifteen fields in fixed order: count, then ten snapshot values, then mean, 1-,
        // 5- and 15-minute rates. Count and rates are read from the timer itself, not from the
        // snapshot.
        topic.publishDeltaMessage(
                String.valueOf(metric.getCount()),
                String.valueOf(snapshot.getMin()),
                String.valueOf(snapshot.getMax()),
                String.valueOf(snapshot.getMean()),
                String.valueOf(snapshot.getStdDev()),
                String.valueOf(snapshot.getMedian()),
                String.valueOf(snapshot.get75thPercentile()),
                String.valueOf(snapshot.get95thPercentile()),
                String.valueOf(snapshot.get98thPercentile()),
                String.valueOf(snapshot.get99thPercentile()),
                String.valueOf(snapshot.get999thPercentile()),
                String.valueOf(metric.getMeanRate()),
                String.valueOf(metric.getOneMinuteRate()),
                String.valueOf(metric.getFiveMinuteRate()),
                String.valueOf(metric.getFifteenMinuteRate()));
    }
}
