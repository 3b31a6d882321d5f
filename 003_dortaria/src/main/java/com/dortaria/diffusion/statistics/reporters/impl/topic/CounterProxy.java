/*
 * Publishes a counter's current count to its topic as a delta message whenever TopicProxy.update
 * calls doPublish.
 */
package com.dortaria.diffusion.statistics.reporters.impl.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Counter;

public class CounterProxy extends TopicProxy<Counter> {

    public CounterProxy(Counter metric, Topic topic) {
        super(metric, topic);
    }

    @Override
    protected void doPublish(Topic topic, Counter metric)
            throws APIException {
        TopicMessage msg = topic.createDeltaMessage();
        // The count goes in as a one-element string array, so each delta carries exactly one
        // field.
        msg.put(new String[] { Long.toString(metric.getCount()) });
        topic.publishMessage(msg);
    }
}
