/*
 * Forwards values to a Bytes-typed stream unchanged, accepting the universal topic types and
 * single value topics, and logs any exception from the stream.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.topics.details.UniversalTopicDetails;

/**
 * Proxy for Bytes streams.
 *
 */
/* package */ final class BytesValueStreamProxy extends AbstractValueStreamProxy<Bytes> {

    /**
     * Constructor.
     *
     * @param stream Target stream
     */
    BytesValueStreamProxy(Topics.ValueStream<Bytes> stream) {
        super(stream);
    }

    @Override
    public boolean selectsTopicType(TopicType type) {
        // A SINGLE_VALUE topic is accepted even when it is absent from TOPIC_TYPES.
        return UniversalTopicDetails.TOPIC_TYPES.contains(type)
                || TopicType.SINGLE_VALUE == type;
    }

    @Override
    public void onValue(String topicName, TopicSpecification topicSpecification, Content receivedValue, Bytes oldValue, Bytes newValue) {
        try {
            // oldValue is null when the cache holds no earlier value, as on the first update or
            // the replay to a newly added stream.
            targetStream().onValue(topicName, topicSpecification, oldValue, newValue);
        }
        catch (Exception ex) {
            logStreamException(ex);
        }
    }

}
