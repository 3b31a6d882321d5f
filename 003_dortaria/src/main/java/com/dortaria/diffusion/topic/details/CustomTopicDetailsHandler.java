/*
 * Converts between client topic details and custom topic data in both directions. createTopicData
 * takes the handler class name from the details' attributes, obtains a CustomTopicDataHandler
 * through loadUserHandler and wraps it in new topic data. createAttributes goes the other way: it
 * reads an existing topic's handler and records its runtime class name next to the base
 * attributes. The schema is the single shared CustomTopicDetailsImpl constant, and createDetails
 * joins a schema and attributes into the result.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.custom.CustomTopicData;
import com.dortaria.diffusion.api.data.custom.CustomTopicDataHandler;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.CustomTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.custom.CustomTopicDataImpl;
import com.dortaria.diffusion.topics.details.CustomTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Generator of {@link CustomTopicDetails} objects.
 *
 */
final class CustomTopicDetailsHandler extends
    AbstractTopicDetailsHandler<CustomTopicDetails> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  CustomTopicDetailsHandler(ApplicationContainer applicationContainer) {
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
	  // The attributes are cast to the custom kind, so details of any other topic type fail here
	  // with a ClassCastException rather than a TopicAddException.
	  CustomTopicDataHandler handler =
              loadUserHandler(CustomTopicDataHandler.class,
                  ((CustomTopicDetails.Attributes)details.getAttributes()).getHandler());
	  
	  try {
	      // An APIException from building the data is rethrown as an UNEXPECTED_ERROR
	      // TopicAddException, with the original exception kept as the cause.
	      return new CustomTopicDataImpl(handler);
	       
	    } catch (APIException ex) {
	      throw new TopicAddException(TopicAddFailReason.UNEXPECTED_ERROR,
	          "Custom Topic Data creation error", ex);
   	}
    
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    return CustomTopicDetailsImpl.SCHEMA;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    // The recorded name is the handler's concrete class, the same form of name createTopicData
    // passes to loadUserHandler, so the name round-trips through the two methods.
    return new CustomTopicDetailsImpl.Attributes(baseAttributes,
        ((CustomTopicData) topic.getData()).getHandler().getClass().getName());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createDetails(com.dortaria.diffusion.client.topics.details.
   * TopicDetails.Schema,
   * com.dortaria.diffusion.client.topics.details.TopicDetails
   * .Attributes)
   */
  @Override
  CustomTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new CustomTopicDetailsImpl(schema, attributes);
  }
}
