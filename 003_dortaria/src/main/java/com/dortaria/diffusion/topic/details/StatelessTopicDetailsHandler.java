/*
 * Describes Stateless topics, which hold no topic data. createTopicData returns null, so callers
 * must accept a null TopicData for this type. The schema is a shared constant, and the attributes
 * carry only the base values.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.topics.details.StatelessTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.topics.details.StatelessTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Factory for {@link StatelessTopicDetails Stateless Topic Details}.
 *
 */
final class StatelessTopicDetailsHandler extends AbstractTopicDetailsHandler<StatelessTopicDetails> {

    /**
     * Constructor.
     *
     * @param applicationContainer
     */
    StatelessTopicDetailsHandler(ApplicationContainer applicationContainer) {
        super(applicationContainer);
    }

    @Override
    TopicData createTopicData(TopicDetails details) throws TopicAddException {
        // Null means there is no data object, not a failure; failures are signalled with
        // TopicAddException instead.
        return null;
    }

    @Override
    TopicDetails.Schema createSchema(TopicImpl sourceTopic) {
        return StatelessTopicDetailsImpl.SCHEMA;
    }

    @Override
    TopicDetails.Attributes createAttributes(TopicImpl sourceTopic,
        TopicDetailsAttributes.BaseAttributes baseAttributes) {
        // Only the base attributes are kept; there is nothing type-specific to record.
        return new StatelessTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    StatelessTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        return new StatelessTopicDetailsImpl(schema, attributes);
    }

}
