/*
 * Converts between Service topic details and Service topic data. createTopicData reads the service
 * type, handler class name and request timeout from the details' attributes, loads the handler by
 * name and builds the data. The other three methods go the other way: they read an existing
 * topic's service data back into a constant schema and new attributes. createDetails only joins a
 * schema and attributes it is given, so those two are produced first.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.service.ServiceHandler;
import com.dortaria.diffusion.api.data.service.ServiceTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.ServiceTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.service.ServiceTopicDataImpl;
import com.dortaria.diffusion.topics.details.ServiceTopicDetailsImpl;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;

/**
 * Handler for {@link ServiceTopicDetails Service Topics}.
 *
 */
final class ServiceTopicDetailsHandler extends AbstractTopicDetailsHandler<ServiceTopicDetails> {

    /**
     * Constructor.
     *
     * @param applicationContainer
     */
    ServiceTopicDetailsHandler(ApplicationContainer applicationContainer) {
        super(applicationContainer);
    }

    @Override
    TopicData createTopicData(TopicDetails details) throws TopicAddException {
        // The cast assumes only Service details are routed here; any other attributes type throws
        // ClassCastException.
        final ServiceTopicDetails.Attributes attributes = (ServiceTopicDetails.Attributes) details.getAttributes();
        final String serviceType = attributes.getServiceType();
        final String handlerClassName = attributes.getHandler();
        // The handler is resolved before the try block, so only the data constructor's
        // APIException is mapped to UNEXPECTED_ERROR below.
        final ServiceHandler serviceHandler = loadUserHandler(ServiceHandler.class, handlerClassName);

        final ServiceTopicData topicData;
        try {
            topicData = new ServiceTopicDataImpl(serviceType, serviceHandler);
        } catch (APIException ex) {
            // The APIException is kept as the cause, so the underlying failure stays visible to
            // whoever handles the TopicAddException.
            throw new TopicAddException(
                TopicAddFailReason.UNEXPECTED_ERROR,
                "Error creating Service Topic Data",
                ex);
        }
        // Set after construction, so the timeout is applied only once the data object exists.
        topicData.setRequestTimeout(attributes.getRequestTimeout());

        return topicData;
    }

    @Override
    TopicDetails.Schema createSchema(TopicImpl sourceTopic) {
        // Service topics share one constant schema, so sourceTopic is not consulted.
        return ServiceTopicDetailsImpl.SCHEMA;
    }

    @Override
    TopicDetails.Attributes createAttributes(TopicImpl sourceTopic,
        TopicDetailsAttributes.BaseAttributes baseAttributes) {
        final ServiceTopicData data = (ServiceTopicData) sourceTopic.getData();

        String serviceType = data.getServiceType();
        // A null service type is stored as an empty string, so these attributes never hold null
        // for it.
        if (serviceType == null) {
            serviceType = "";
        }

        // The handler is reported by its runtime class name, the same form createTopicData loads
        // by, so details read from one topic can describe a like one.
        return new ServiceTopicDetailsImpl.Attributes(
            baseAttributes,
            new ServiceTopicDetailsImpl.Attributes.ServiceDetail(
                serviceType,
                data.getServiceHandler().getClass().getName(),
                data.getRequestTimeout()));
    }

    @Override
    ServiceTopicDetails createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        return new ServiceTopicDetailsImpl(schema, attributes);
    }

}
