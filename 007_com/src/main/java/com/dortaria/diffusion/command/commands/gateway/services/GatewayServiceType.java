/*
 * Describes a kind of gateway service as an immutable value: its name, description, schema, and
 * whether its configuration is shared. Equality covers all four fields.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GatewayServiceType implements Gateway.ServiceType {

    private final String theName;
    private final String theDescription;
    private final String theSchema;
    private final boolean thisIsSharedConfig;

    public GatewayServiceType(String name, String description, String schema, boolean sharedConfig) {
        theName = name;
        theDescription = description;
        theSchema = schema;
        thisIsSharedConfig = sharedConfig;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getDescription() {
        return theDescription;
    }

    @Override
    public String getSchema() {
        return theSchema;
    }

    @Override
    public boolean isSharedConfig() {
        return thisIsSharedConfig;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theDescription, theSchema, thisIsSharedConfig);
    }

    /**
     * The three strings use String.equals and must be non-null on this instance. The flag is
     * compared directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GatewayServiceType)) return false;

        GatewayServiceType other = (GatewayServiceType) obj;
        return theName.equals(other.theName) && theDescription.equals(other.theDescription) &&
            theSchema.equals(other.theSchema) && thisIsSharedConfig == other.thisIsSharedConfig;
    }

    @Override
    public String toString() {
        // The builder starts with room for 100 characters and grows if the text is longer.
        final StringBuilder sb = new StringBuilder(100);
        sb.append("ServiceType [Name=" + theName + ", Description=" + theDescription + ", Schema=" + theSchema);

        // The shared flag is printed only when true. With name x, description d and schema s, the
        // text is ServiceType [Name=x, Description=d, Schema=s] when false, and gains ",
        // SharedConfig=true" before the bracket when true.
        if (thisIsSharedConfig) {
            sb.append(", SharedConfig=true");
        }
        sb.append(']');

        return sb.toString();
    }
}
