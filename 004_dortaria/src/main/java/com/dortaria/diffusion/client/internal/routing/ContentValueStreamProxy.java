/*
 * Delivers values to a Content-typed stream. Values that are already Content are passed through
 * with a cast; any other values are copied into new ContentImpl instances built from their bytes.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.topics.details.UniversalTopicDetails;

/**
 * Proxy for content streams.
 *
 */
/* package */ final class ContentValueStreamProxy extends AbstractValueStreamProxy<Content> {

    /**
     * Constructor.
     *
     * @param stream Target stream
     */
    ContentValueStreamProxy(Topics.ValueStream<Content> stream) {
        super(stream);
    }

    @Override
    public boolean selectsTopicType(TopicType type) {
        return UniversalTopicDetails.TOPIC_TYPES.contains(type)
                || TopicType.SINGLE_VALUE == type;
    }

    @Override
    public void onValue(String topicName, TopicSpecification topicSpecification, Content receivedValue, Bytes oldValue, Bytes newValue) {
        final Content newContentValue;
        final Content oldContentValue;

        // Only newValue is tested, and oldValue is cast on the same assumption; a null oldValue
        // stays null, since casting null always succeeds.
        if (newValue instanceof Content) {
            oldContentValue =  (Content) oldValue;
            newContentValue = (Content) newValue;
        } else {
            // A missing earlier value stays null rather than becoming an empty copy.
            if (oldValue != null) {
                oldContentValue = new ContentImpl(oldValue.toByteArray());
            } else {
                oldContentValue = null;
            }
            // newValue is dereferenced here, so on this path it must be non-null.
            newContentValue = new ContentImpl(newValue.toByteArray());
        }

        try {
            targetStream().onValue(topicName, topicSpecification, oldContentValue, newContentValue);
        }
        catch (Exception ex) {
            logStreamException(ex);
        }
    }

}
