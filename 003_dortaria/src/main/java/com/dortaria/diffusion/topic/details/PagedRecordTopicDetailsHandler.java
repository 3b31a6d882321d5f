/*
 * Converts between client details and paged record topic data. createTopicData reads an optional
 * comparator class name and the record metadata from the details, builds the data, then applies
 * the duplicates policy through the paged base class. createSchema and createAttributes read the
 * same three values back from a live topic. An empty comparator name stands for no comparator in
 * both directions, so the values round-trip.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.PagedRecordTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.paged.PagedRecordTopicDataImpl;
import com.dortaria.diffusion.topics.details.PagedRecordTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.PagedRecordTopicSchema;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.util.Comparator;

/**
 * Generator of {@link PagedRecordTopicDetails} details objects.
 *
 */
final class PagedRecordTopicDetailsHandler
    extends PagedTopicDetailsHandler<PagedRecordTopicDetails> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  PagedRecordTopicDetailsHandler(ApplicationContainer applicationContainer) {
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
    PagedRecordTopicDetails.Attributes attributes =
        (PagedRecordTopicDetails.Attributes) details.getAttributes();
    // Must not be null: an empty string means no comparator and leaves it null, and any non-empty
    // name is loaded as a user class.
    String comparatorClassName = attributes.getComparator();
    Comparator<Record> comparator = null;
    if (comparatorClassName.length() > 0) {
      try {
        // Loaded through the raw Comparator type, so the Record element type is not checked here;
        // a ClassCastException raised while loading is reported as USER_CODE_ERROR naming the
        // class.
        comparator = loadUserHandler(
            Comparator.class, comparatorClassName);
      } catch (ClassCastException ex) {
        throw new TopicAddException(TopicAddFailReason.USER_CODE_ERROR,
            comparatorClassName + " is not of type Comparator<Record>", ex);
      }
    }

    // The schema must be the paged record kind, and its metadata object must be an MRecord; any
    // other kind fails with ClassCastException.
    PagedRecordTopicSchema schema =
        (PagedRecordTopicSchema) details.getSchema();
    MRecord metadata = (MRecord) schema.getMetadataObject();

    PagedRecordTopicDataImpl topicData =
        new PagedRecordTopicDataImpl(metadata, comparator);
    // Applied after construction because the policy is not a constructor argument; the enum
    // becomes a one-letter code in the base class.
    setDuplicatesPolicy(attributes, topicData);
    return topicData;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    // The schema is rebuilt around the metadata held by the live data, which is the same MRecord
    // type that createTopicData took from its schema.
    return new PagedRecordTopicSchema(
        ((PagedRecordTopicDataImpl) topic.getData()).getMetadata());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    PagedRecordTopicDataImpl data =
        (PagedRecordTopicDataImpl) topic.getData();
    Comparator<Record> comparator = data.getComparator();
    String comparatorClass;
    if (comparator != null) {
      comparatorClass = comparator.getClass().getName();
    } else {
      // The empty string mirrors the length check in createTopicData, so details from a topic
      // without a comparator again create data without one.
      comparatorClass = "";
    }
    return new PagedRecordTopicDetailsImpl.Attributes(
        baseAttributes, comparatorClass, getDuplicatesPolicy(data));
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createDetails(com.dortaria.diffusion.client.topics.details.
   * TopicDetails.Schema,
   * com.dortaria.diffusion.client.topics.details.TopicDetails
   * .Attributes)
   */
  @Override
  PagedRecordTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new PagedRecordTopicDetailsImpl(schema, attributes);
  }
}
