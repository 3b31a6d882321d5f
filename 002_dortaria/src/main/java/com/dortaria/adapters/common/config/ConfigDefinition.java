package com.dortaria.adapters.common.config;

/**
 * Holds common configuration definition properties across multiple adapters.
 *
 */
public final class ConfigDefinition {

    /**
     * The system property key for providing Gateway client id.
     */
    public static final String GATEWAY_CLIENT_ID_SYSTEM_PROPERTY = "gateway.client.id";

    /**
     * Holds constants only; not meant to be instantiated.
     */
    private ConfigDefinition() {
    }
}
