/*
 * Joins the subscriber register, the subscriber service handler and the mapper into the generic
 * service request handler; it adds no behaviour of its own, so every request is handled by the
 * superclass.
 */
package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandlerImpl;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionSubscription;

import net.jcip.annotations.ThreadSafe;

/**
 * Service request handler for Diffusion Subscriber services.
 *
 */
@ThreadSafe
public final class DiffusionSubscriberServiceRequestHandler extends ServiceRequestHandlerImpl<DiffusionSubscription> {

    public DiffusionSubscriberServiceRequestHandler(
            DiffusionSubscriberRegister diffusionSubscriberRegister,
            DiffusionSubscriberServiceHandler diffusionSubscriberServiceHandler,
            ObjectMapper objectMapper) {
        super(diffusionSubscriberRegister, diffusionSubscriberServiceHandler, objectMapper);
    }

}
