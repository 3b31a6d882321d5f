package com.dortaria.diffusion.adapters.jms.service.jmsprovider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.gateway.services.ServiceRequestHandlerImpl;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSProviderConfig;

import net.jcip.annotations.ThreadSafe;

/**
 * <p>Handler for service and control requests to the assigned  JMSProviderService.</p>
 *
 */
@ThreadSafe
public final class JMSProviderRegisterServiceRequestHandler extends ServiceRequestHandlerImpl<JMSProviderConfig> {

    /**
     * Constructor.
     *
     * @param register  {@link JMSProviderRegister} service register
     * @param jmsProviderRegisterServiceHandler the jmsProviderRegisterServiceHandler.
     * @param objectMapper  {@link ObjectMapper} object mapper
     */
    public JMSProviderRegisterServiceRequestHandler(
        JMSProviderRegister register,
        JMSProviderRegisterServiceHandler jmsProviderRegisterServiceHandler,
        ObjectMapper objectMapper) {
        // Adds no behaviour. It binds the base request handler to JMSProviderConfig with this
        // register and service handler.
        super(register, jmsProviderRegisterServiceHandler, objectMapper);
    }
}
