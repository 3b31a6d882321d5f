/*
 * Identifies a gateway service by a type string and a name string, as an immutable value with
 * equality over both.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GatewayServiceId implements Gateway.ServiceId {

    private final String theType;
    private final String theName;

    public GatewayServiceId(String type, String name) {
        theType = type;
        theName = name;
    }

    @Override
    public String getType() {
        return theType;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theName);
    }

    /**
     * Both strings use String.equals, so type and name must be non-null on this instance.
     * Identifiers with the same name but different types are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GatewayServiceId)) return false;

        GatewayServiceId other = (GatewayServiceId) obj;
        return theType.equals(other.theType) && theName.equals(other.theName);
    }

    @Override
    public String toString() {
        return "ServiceId [Type=" + theType + ", Name=" + theName + "]";
    }
}
