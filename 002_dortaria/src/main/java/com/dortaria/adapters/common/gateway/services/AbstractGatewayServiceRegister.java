/*
 * Forwards adapter start-up configuration to a ServiceStartUpHandler and skips the call when the
 * string is empty. Subclasses supply getAll but cannot override registerServices, because it is
 * final.
 */
package com.dortaria.adapters.common.gateway.services;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Abstract implementation of a GatewayServiceRegister.
 */
public abstract class AbstractGatewayServiceRegister implements GatewayServiceRegister {
    private final ServiceStartUpHandler serviceStartUpHandler;

    /**
     * Intialise AbstractGatewayServiceRegister with a ServiceStartUpHandler.
     *
     * @param serviceStartUpHandler ServiceStartUpHandler handling services configuration.
     */
    public AbstractGatewayServiceRegister(ServiceStartUpHandler serviceStartUpHandler) {
        this.serviceStartUpHandler = serviceStartUpHandler;
    }

    @Override
    public final void registerServices(String configuration) throws JsonProcessingException {
        // An empty string means there are no start-up services, so the handler is not called. A
        // null configuration throws NullPointerException here.
        if (configuration.isEmpty()) {
            return;
        }

        serviceStartUpHandler.handle(configuration);
    }
}
