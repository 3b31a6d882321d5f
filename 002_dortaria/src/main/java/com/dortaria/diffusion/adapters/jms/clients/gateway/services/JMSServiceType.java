package com.dortaria.diffusion.adapters.jms.clients.gateway.services;

/**
 * Service type registry for diffusion-jms adapter .
 *
 */
public enum JMSServiceType {

    /**
     * Jms provider registration service.
     */
    JMS_PROVIDER_REGISTRATION(
        Definition.JMS_PROVIDER_REGISTRATION_SERVICE_TYPE_DESC,
        "jmsProviderSchema.json"
    ),

    /**
     * Diffusion publisher service.
     */
    DIFFUSION_PUBLISHER(
        Definition.DIFFUSION_PUBLISHER_SERVICE_TYPE_DESC, "diffusionPublisherSchema.json"
    ),

    /**
     *  Diffusion subscriber service.
     */
    DIFFUSION_SUBSCRIBER(
        Definition.DIFFUSION_SUBSCRIBER_SERVICE_TYPE_DESC, "diffusionSubscriberSchema.json"
    );

    /**
     * desc becomes the service type description, and schemaFilename names the JSON schema read for
     * it. JMSServiceTypeRegister uses each constant's name() as the service type name, so renaming
     * a constant changes the registered name.
     */
    private final String desc;
    private final String schemaFilename;

    JMSServiceType(String desc, String schemaFilename) {
        this.desc = desc;
        this.schemaFilename = schemaFilename;
    }

    /**
     * @return Description.
     */
    public String getDesc() {
        return desc;
    }

    /**
     * @return Schema file location string.
     */
    public String getSchemaFilename() {
        return schemaFilename;
    }

}
