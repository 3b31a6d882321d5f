/*
 * Passes values to a stream of any value type through unchecked casts, and accepts exactly one
 * topic type, fixed at construction.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.Bytes;

/**
 * Proxy for data type streams.
 *
 * @param <V> Value type
 *
 */

/* package */ final class DataTypeValueStreamProxy<V> extends AbstractValueStreamProxy<V> {
    /**
     * The only topic type this proxy selects.
     */
    private final TopicType theTopicType;

    /**
     * Constructor.
     *
     * @param type Type of topic
     * @param stream Target stream
     */
    DataTypeValueStreamProxy(TopicType type, Topics.ValueStream<V> stream) {
        super(stream);
        theTopicType = type;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onValue(String topicName, TopicSpecification topicSpecification, Content receivedValue, Bytes oldValue,
        Bytes newValue) {
        try {
            // Because of erasure these casts do no checking here. A value of the wrong type
            // surfaces as a ClassCastException inside the stream call, which is still within the
            // try, so it is logged.
            targetStream().onValue(topicName, topicSpecification, (V) oldValue, (V) newValue);
        }
        catch (Exception ex) {
            logStreamException(ex);
        }
    }

    @Override
    public boolean selectsTopicType(TopicType type) {
        // Matches only the type given at construction, compared by reference.
        return theTopicType == type;
    }

}
