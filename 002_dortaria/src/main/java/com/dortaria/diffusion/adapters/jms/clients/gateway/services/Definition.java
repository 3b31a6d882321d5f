package com.dortaria.diffusion.adapters.jms.clients.gateway.services;

/**
 * Service definition for diffusion-jms adapter.
 *
 */
public final class Definition {

    /**
     * Service type description for JMS provider register.
     */
    public static final String JMS_PROVIDER_REGISTRATION_SERVICE_TYPE_DESC =
        "Registers JMS provider with the adapter, so that adapter can be configured "
            + "to publish or subscribe to JMS destinations";

    /**
     * Service type description for diffusion publisher service.
     */
    public static final String DIFFUSION_PUBLISHER_SERVICE_TYPE_DESC =
        "Service to set up publication to Diffusion topics from subscribed JMS destinations.";

    /**
     * Service type description for diffusion subscriber service.
     */
    public static final String DIFFUSION_SUBSCRIBER_SERVICE_TYPE_DESC =
        "Service to set up subscription to Diffusion topics to publish to JMS destinations.";

    /**
     * Holds only constants, which JMSServiceType uses as service type descriptions. The private
     * constructor stops instantiation.
     */
    private Definition() {
        // not used
    }

}
