/*
 * Gives the gateway every service held by the adapter's three registers as one list. Start-up
 * handling goes to the base class through the supplied handler. Each getAll call rebuilds the list
 * in a fixed order: JMS providers, then Diffusion publishers, then Diffusion subscribers.
 */
package com.dortaria.diffusion.adapters.jms.clients.gateway.services;

import com.dortaria.adapters.common.gateway.services.AbstractGatewayServiceRegister;
import com.dortaria.adapters.common.gateway.services.ServiceStartUpHandler;
import com.dortaria.diffusion.adapters.jms.service.jmsprovider.JMSProviderRegister;
import com.dortaria.diffusion.adapters.jms.service.publisher.DiffusionPublisherRegister;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Service register implementation for diffusion-jms adapter .
 *
 */
@ThreadSafe
public final class JMSServiceRegister extends AbstractGatewayServiceRegister {

    private final JMSProviderRegister jmsProviderRegister;
    private final DiffusionPublisherRegister diffusionPublisherRegister;
    private final DiffusionSubscriberRegister diffusionSubscriberRegister;

    /**
     * Constructor
     * @param jmsProviderRegister {@link JMSProviderRegister JMSProviderRegister }
     * @param diffusionPublisherRegister {@link DiffusionPublisherRegister DiffusionPublisherRegister }
     * @param diffusionSubscriberRegister {@link DiffusionSubscriberRegister DiffusionSubscriberRegister}
     * @param serviceStartUpHandler {@link ServiceStartUpHandler ServiceStartUpHandler}
     */
    public JMSServiceRegister(
        JMSProviderRegister jmsProviderRegister,
        DiffusionPublisherRegister diffusionPublisherRegister,
        DiffusionSubscriberRegister diffusionSubscriberRegister,
        ServiceStartUpHandler serviceStartUpHandler) {
        // The start-up handler is passed to the base class and is not stored here; this class
        // keeps only the three registers.
        super(serviceStartUpHandler);
        this.jmsProviderRegister = jmsProviderRegister;
        this.diffusionPublisherRegister = diffusionPublisherRegister;
        this.diffusionSubscriberRegister = diffusionSubscriberRegister;
    }

    @Override
    public List<Gateway.Service> getAll() {
        // A fresh list is built on each call; registers with no services contribute nothing, so an
        // adapter with no configured services yields an empty list.
        final List<Gateway.Service> services = new ArrayList<>();
        services.addAll(jmsProviderRegister.getAll());
        services.addAll(diffusionPublisherRegister.getAll());
        services.addAll(diffusionSubscriberRegister.getAll());
        return services;
    }

}
