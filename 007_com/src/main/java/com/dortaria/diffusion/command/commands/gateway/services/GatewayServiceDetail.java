/*
 * Describes one gateway service as an immutable value: its identifier, a description and a
 * configuration string.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GatewayServiceDetail implements Gateway.ServiceDetail {

    private final Gateway.ServiceId theServiceId;
    private final String theDescription;
    private final String theConfiguration;

    public GatewayServiceDetail(Gateway.ServiceId serviceId, String description, String configuration) {
        theServiceId = serviceId;
        theDescription = description;
        theConfiguration = configuration;
    }

    @Override
    public Gateway.ServiceId getId() {
        return theServiceId;
    }

    @Override
    public String getDescription() {
        return theDescription;
    }

    @Override
    public String getConfiguration() {
        return theConfiguration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServiceId, theDescription, theConfiguration);
    }

    /**
     * The service identifier is compared with its own equals and must be non-null on this
     * instance. Description and configuration may be null, and a null matches only null. For
     * example, two details with equal identifiers, the same description and null configurations
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GatewayServiceDetail)) return false;

        GatewayServiceDetail other = (GatewayServiceDetail) obj;
        return theServiceId.equals(other.theServiceId) &&
            Objects.equals(theDescription, other.theDescription) &&
            Objects.equals(theConfiguration, other.theConfiguration);
    }

    @Override
    public String toString() {
        // The identifier is printed through its own toString inside the brackets.
        return "ServiceDetail [" + theServiceId + ", Description=" + theDescription + ", Configuration=" + theConfiguration + "]";
    }

}
