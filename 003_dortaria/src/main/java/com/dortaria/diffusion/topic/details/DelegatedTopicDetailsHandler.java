/*
 * Handles details for delegated topics, for which createTopicData returns null instead of building
 * any topic data. The reverse direction uses only shared pieces: a fixed SCHEMA constant, and
 * attributes made solely from the base attributes, so nothing is read from the topic itself.
 * createDetails then joins the schema and attributes into delegated details.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.topics.details.DelegatedTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.topics.details.DelegatedTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Generator of {@link DelegatedTopicDetails} details objects.
 *
 */
final class DelegatedTopicDetailsHandler extends AbstractTopicDetailsHandler<DelegatedTopicDetails> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  DelegatedTopicDetailsHandler(ApplicationContainer applicationContainer) {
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
	 // Null is returned for every input and the details are never inspected, so any caller must
	 // accept a topic with no data object.
	 return null;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    return DelegatedTopicDetailsImpl.SCHEMA;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    // The topic argument is not used; delegated attributes add nothing beyond the base set.
    return new DelegatedTopicDetailsImpl.Attributes(baseAttributes);
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createDetails(com.dortaria.diffusion.client.topics.details.
   * TopicDetails.Schema,
   * com.dortaria.diffusion.client.topics.details.TopicDetails
   * .Attributes)
   */
  @Override
  DelegatedTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new DelegatedTopicDetailsImpl(schema, attributes);
  }
}
