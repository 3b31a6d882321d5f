/*
 * Carries a gateway configuration reply as an immutable value. The request type, a schema string
 * and a configuration string are fixed at construction. They are exposed both as a gateway
 * response and as a client configuration. Equality and hashing use all three fields.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GetConfigurationResponse implements GatewayResponse, GatewayControl.ClientConfiguration {

    private final GatewayRequestType theRequestType;
    private final String theSchema;
    private final String theConfiguration;

    public GetConfigurationResponse(
        GatewayRequestType requestType,
        String schema,
        String configuration
    ) {
        theRequestType = requestType;
        theSchema = schema;
        theConfiguration = configuration;
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public String getSchema() {
        return theSchema;
    }

    @Override
    public String getConfiguration() {
        return theConfiguration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, theSchema, theConfiguration);
    }

    /**
     * The request type is compared by reference. Schema and configuration are compared with
     * String.equals on this instance's values, so those two fields must be non-null when equals is
     * used. Objects.hash in hashCode accepts nulls.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GetConfigurationResponse)) return false;
        GetConfigurationResponse other = (GetConfigurationResponse) obj;
        return theRequestType == other.theRequestType
            && theSchema.equals(other.theSchema)
            && theConfiguration.equals(other.theConfiguration);
    }

    @Override
    public String toString() {
        return "ClientConfiguration [Schema=" + theSchema + ", Configuration=" + theConfiguration + "]";
    }

}
