/*
 * Wires the generic service request handler to the publisher register, the publisher service
 * handler and the JSON object mapper; all request handling is inherited from the base class.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandlerImpl;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSSubscriptionConfig;

import net.jcip.annotations.ThreadSafe;

/**
 * Service request handler for Diffusion Publisher services.
 *
 */
@ThreadSafe
public final class DiffusionPublisherServiceRequestHandler extends ServiceRequestHandlerImpl<JMSSubscriptionConfig> {

    public DiffusionPublisherServiceRequestHandler(
            DiffusionPublisherRegister diffusionPublisherRegister,
            DiffusionPublisherServiceHandler diffusionPublisherServiceHandler,
            ObjectMapper objectMapper) {
        super(diffusionPublisherRegister, diffusionPublisherServiceHandler, objectMapper);
    }

}
