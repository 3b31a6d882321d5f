/*
 * Maps between Single Value topic details and topic data. The defining information is the schema's
 * single-field metadata, not the attributes. createTopicData takes the MField out of the
 * SingleValueTopicSchema, and createSchema rebuilds that schema from an existing topic's metadata.
 * The attributes carry only the base values.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.SingleValueTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.single.SingleValueTopicDataImpl;
import com.dortaria.diffusion.topics.details.SingleValueTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.SingleValueTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Factory for {@link SingleValueTopicDetails Single Value Topic Details}.
 *
 */
final class SingleValueTopicDetailsHandler extends AbstractTopicDetailsHandler<SingleValueTopicDetails> {

    /**
     * Constructor.
     *
     * @param applicationContainer
     */
    SingleValueTopicDetailsHandler(ApplicationContainer applicationContainer) {
        super(applicationContainer);
    }

    @Override
    TopicData createTopicData(TopicDetails details) throws TopicAddException {
        // Both casts assume Single Value details whose schema metadata is a single field; any
        // other shape throws ClassCastException, which is not caught.
        final SingleValueTopicSchema schema = (SingleValueTopicSchema) details.getSchema();
        final MField metadata = (MField) schema.getMetadataObject();
        try {
            // The metadata is passed through as is; only the constructor's APIException becomes a
            // TopicAddException here.
            return new SingleValueTopicDataImpl(metadata);
        } catch (APIException ex) {
            throw new TopicAddException(
                TopicAddFailReason.UNEXPECTED_ERROR,
                "Failed to create Single Value Topic Data",
                ex);
        }
    }

    @Override
    TopicDetails.Schema createSchema(TopicImpl sourceTopic) {
        // Round trip: the metadata read from the topic's data becomes the new schema, so details
        // built from this topic give createTopicData the same MField.
        return new SingleValueTopicSchema(((SingleValueTopicData) sourceTopic.getData()).getMetadata());
    }

    @Override
    TopicDetails.Attributes createAttributes(TopicImpl sourceTopic,
        TopicDetailsAttributes.BaseAttributes baseAttributes) {
        // No type-specific attributes are added, only the base ones.
        return new SingleValueTopicDetailsImpl.Attributes(baseAttributes);
    }

    @Override
    SingleValueTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        return new SingleValueTopicDetailsImpl(schema, attributes);
    }
}
