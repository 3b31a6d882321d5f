/*
 * Handles topic-notify topics for the shared details-handler base. It turns details into topic
 * data, and turns a topic back into a fixed schema, attributes and a details object. The
 * cachesMetadata flag is the one value carried in both directions, read from the details'
 * attributes on one side and from the topic's data on the other.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.notify.TopicNotifyTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicNotifyTopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.notify.TopicNotifyTopicDataImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;
import com.dortaria.diffusion.topics.details.TopicNotifyTopicDetailsImpl;

/**
 * Topic details handler for {@link TopicNotifyTopicDetails}.
 */
final class TopicNotifyTopicDetailsHandler extends AbstractTopicDetailsHandler<TopicNotifyTopicDetails> {

    TopicNotifyTopicDetailsHandler(ApplicationContainer applicationContainer) {
        super(applicationContainer);
    }

    @Override
    TopicData createTopicData(TopicDetails details) throws TopicAddException {
        // The details must carry TopicNotifyTopicDetails attributes or the cast fails; only their
        // cachesMetadata flag is used to build the data.
        return new TopicNotifyTopicDataImpl(((TopicNotifyTopicDetails.Attributes) details.getAttributes()).cachesMetadata());
    }

    @Override
    TopicDetails.Schema createSchema(TopicImpl topic) {
        // The schema is a shared constant, so the topic argument is not read.
        return TopicNotifyTopicDetailsImpl.SCHEMA;
    }

    @Override
    TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
        // The base attributes are extended with the flag read back from the topic's data, which
        // must be TopicNotifyTopicData.
        return new TopicNotifyTopicDetailsImpl.Attributes(baseAttributes, ((TopicNotifyTopicData) topic.getData()).cachesMetadata()
        );
    }

    @Override
    TopicNotifyTopicDetails createDetails(TopicDetails.Schema schema,
            TopicDetails.Attributes attributes) {
        return new TopicNotifyTopicDetailsImpl(schema, attributes);
    }
}
