/*
 * Converts between client details and record topic data. createTopicData builds the data from the
 * MMessage metadata held by the schema, then sets the empty field value from the attributes.
 * createSchema and createAttributes rebuild the schema from the data's metadata and read its empty
 * field value back. Each API failure becomes a TopicAddException, with a different reason for each
 * step.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.record.RecordTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.RecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.record.RecordTopicDataImpl;
import com.dortaria.diffusion.topics.details.RecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.RecordTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Generator of {@link RecordTopicDetails} details objects.
 *
 */
final class RecordTopicDetailsHandler extends
    AbstractTopicDetailsHandler<RecordTopicDetails> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  RecordTopicDetailsHandler(ApplicationContainer applicationContainer) {
    super(applicationContainer);
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createTopicData(com.dortaria
   * .diffusion.client.topics.details.TopicDetails)
   */
  @Override
  TopicData createTopicData(TopicDetails details)
      throws TopicAddException {
    // The schema must be a RecordTopicSchema holding MMessage metadata; any other kind fails with
    // ClassCastException, not TopicAddException.
    RecordTopicSchema schema = (RecordTopicSchema) details.getSchema();
    MMessage metadata = (MMessage) schema.getMetadataObject();
    RecordTopicData topicData;
    try {
      // A failure to build the data from the metadata is reported as UNEXPECTED_ERROR.
      topicData = new RecordTopicDataImpl(metadata);
    } catch (APIException ex) {
      throw new TopicAddException(TopicAddFailReason.UNEXPECTED_ERROR,
          "Failed to create Record Topic Data", ex);
    }

    RecordTopicDetails.Attributes attributes =
        (RecordTopicDetails.Attributes) details.getAttributes();
    try {
      // A rejected empty field value is reported as INVALID_DETAILS, unlike the construction
      // failure above, and keeps the APIException as the cause.
      topicData.setEmptyFieldValue(attributes.getEmptyFieldValue());
    } catch (APIException ex) {
      throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
          "Invalid empty field value for Record Topic", ex);
    }

    return topicData;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    // The metadata read back is the same MMessage type createTopicData took from the schema, so
    // schema and data round-trip.
    return new RecordTopicSchema(
        ((RecordTopicData) topic.getData()).getMetadata());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    return new RecordTopicDetailsImpl.Attributes(baseAttributes,
        ((RecordTopicData) topic.getData()).getEmptyFieldValue());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createDetails(com.dortaria.diffusion.client.topics.details.
   * TopicDetails.Schema,
   * com.dortaria.diffusion.client.topics.details.TopicDetails
   * .Attributes)
   */
  @Override
  RecordTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new RecordTopicDetailsImpl(schema, attributes);
  }
}
