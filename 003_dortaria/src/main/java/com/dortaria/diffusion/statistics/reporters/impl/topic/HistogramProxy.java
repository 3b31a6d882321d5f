package com.dortaria.diffusion.statistics.reporters.impl.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Histogram;
import com.yammer.metrics.Snapshot;

/**
 * Proxy Metric interface to Topic.
 */
public class HistogramProxy extends TopicProxy<Histogram> {


    public HistogramProxy(Histogram metric, Topic topic) {
        super(metric, topic);
    }

    @Override
    protected void doPublish(Topic topic, Histogram metric) throws APIException {
        // One snapshot is taken so that all the statistics describe the same set of samples.
        // Eleven fields in fixed order: count, then the ten snapshot statistics.
        Snapshot snapshot = metric.getSnapshot();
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
                String.valueOf(snapshot.get999thPercentile()));
    }
}
