/*
 * Supplies the child list topic form of the details handler: each new topic gets a fresh
 * ChildListTopicDataImpl whatever the details hold, and its details are built from a shared schema
 * constant plus attributes that wrap only the base attributes.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.topics.details.ChildListTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.childlist.ChildListTopicDataImpl;
import com.dortaria.diffusion.topics.details.ChildListTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Topic content helper for ChildList topics.
 *
 */
final class ChildListTopicDetailsHandler extends AbstractTopicDetailsHandler<ChildListTopicDetails> {

    ChildListTopicDetailsHandler(ApplicationContainer applicationContainer) {
        super(applicationContainer);
    }

    @Override
    TopicData createTopicData(TopicDetails details) throws TopicAddException {
        // The details argument is not read here; the base class's newTopicData applies its
        // properties to the returned data afterwards.
        return new ChildListTopicDataImpl();
    }

    @Override
    TopicDetails.Schema createSchema(TopicImpl topic) {
        // The same schema instance is returned for every topic.
        return ChildListTopicDetailsImpl.SCHEMA;
    }

    @Override
    TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
        return new ChildListTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    ChildListTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        return new ChildListTopicDetailsImpl(schema, attributes);
    }

}
