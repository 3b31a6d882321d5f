/*
 * Converts between client details and routing topic data. createTopicData loads the subscription
 * handler named in the attributes, if there is one, and wraps it in new routing data; when no name
 * is given it passes null. createAttributes records the live handler's class name. The schema is
 * the fixed RoutingTopicDetailsImpl constant, and createDetails joins the schema and attributes.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicData;
import com.dortaria.diffusion.api.data.routing.RoutingTopicDataSubscriptionHandler;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.routing.RoutingTopicDataImpl;
import com.dortaria.diffusion.topics.details.RoutingTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Generator of {@link RoutingTopicDetails} details objects.
 *
 */
final class RoutingTopicDetailsHandler extends
    AbstractTopicDetailsHandler<RoutingTopicDetails> {
  /**
   * Constructor
   * @param applicationContainer 
   */
  RoutingTopicDetailsHandler(ApplicationContainer applicationContainer) {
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
	  // The attributes must be the routing kind; any other type fails here with
	  // ClassCastException.
	  RoutingTopicDetails.Attributes attributes =
              (RoutingTopicDetails.Attributes) details.getAttributes();
          String handlerClassName = attributes.getHandler();
            // A null name and an empty name both mean no handler, so the data is made with a null
            // handler; this matches the empty string createAttributes records for a topic without
            // one.
            if (handlerClassName != null && !handlerClassName.isEmpty()) {
        
              // Any non-empty name is passed to loadUserHandler, which is asked for a
              // RoutingTopicDataSubscriptionHandler.
              RoutingTopicDataSubscriptionHandler handler =
                  loadUserHandler(RoutingTopicDataSubscriptionHandler.class,
                      handlerClassName);	  
          return new RoutingTopicDataImpl(handler);
      } else {
          return new RoutingTopicDataImpl(null);
        }    
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createSchema(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Schema createSchema(TopicImpl topic) {
    // Every routing topic gets the same schema object, whatever its handler.
    return RoutingTopicDetailsImpl.SCHEMA;
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createAttributes(com.dortaria.diffusion.api.internal.topic.TopicImpl)
   */
  @Override
  TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes) {
    // The routing handler's runtime class name is recorded, or the empty string when there is no
    // handler, which is the name createTopicData loads it by.
    final Object handler = ((RoutingTopicData) topic.getData()).getRoutingHandler();
    return new RoutingTopicDetailsImpl.Attributes(baseAttributes,
        handler == null ? "" : handler.getClass().getName());
  }

  /*
   * @see com.dortaria.diffusion.topic.details.AbstractTopicDetailsHandler
   * #createDetails(com.dortaria.diffusion.client.topics.details.
   * TopicDetails.Schema,
   * com.dortaria.diffusion.client.topics.details.TopicDetails
   * .Attributes)
   */
  @Override
  RoutingTopicDetails createDetails(TopicDetails.Schema schema,
      TopicDetails.Attributes attributes) {
    return new RoutingTopicDetailsImpl(schema, attributes);
  }
}
