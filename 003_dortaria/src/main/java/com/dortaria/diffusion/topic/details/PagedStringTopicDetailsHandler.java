/*
 * Converts between client details and paged string topic data. createTopicData reads an optional
 * comparator class name, builds the data with it, and applies the duplicates policy through the
 * paged base class. createAttributes reads the comparator's class name and the policy back from a
 * live topic. The schema is the fixed PagedStringTopicDetailsImpl constant and takes nothing from
 * the topic.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.PagedStringTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.paged.PagedStringTopicDataImpl;
import com.dortaria.diffusion.topics.details.PagedStringTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

import java.util.Comparator;

/**
 * Generator of {@link PagedStringTopicDetails} details objects.
 *
 */
final class PagedStringTopicDetailsHandler
    extends PagedTopicDetailsHandler<PagedStringTopicDetails> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  PagedStringTopicDetailsHandler(ApplicationContainer applicationContainer) {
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
    PagedStringTopicDetails.Attributes attributes =
        (PagedStringTopicDetails.Attributes) details.getAttributes();
    // An empty name means no comparator, and any non-empty name is loaded as user code; a null
    // name would fail on length().
    String comparatorClassName = attributes.getComparator();
    Comparator<String> comparator = null;
    if (comparatorClassName.length() > 0) {
      try {
        // The raw Comparator type leaves the String element type unchecked here; a
        // ClassCastException while loading becomes a USER_CODE_ERROR naming the class.
        comparator = loadUserHandler(
            Comparator.class, comparatorClassName);
      } catch (ClassCastException ex) {
        throw new TopicAddException(TopicAddFailReason.USER_CODE_ERROR,
            comparatorClassName + " is not of type Comparator<String>", ex);
      }
    }

    PagedStringTopicDataImpl topicData =
        new PagedStringTopicDataImpl(comparator);
    // The policy is set after construction; getDuplicatesPolicy in createAttributes reads it back,
    // mapping any code other than F or L to NOT_ALLOWED.
    setDuplicatesPolicy(attributes, topicData);
    return topicData;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    return PagedStringTopicDetailsImpl.SCHEMA;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    PagedStringTopicDataImpl data =
        (PagedStringTopicDataImpl) topic.getData();
    Comparator<String> comparator = data.getComparator();
    String comparatorClass;
    if (comparator != null) {
      comparatorClass = comparator.getClass().getName();
    } else {
      // The empty string matches the length check in createTopicData, so details from a topic
      // without a comparator create one without a comparator again.
      comparatorClass = "";
    }
    return new PagedStringTopicDetailsImpl.Attributes(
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
  PagedStringTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new PagedStringTopicDetailsImpl(schema, attributes);
  }
}
