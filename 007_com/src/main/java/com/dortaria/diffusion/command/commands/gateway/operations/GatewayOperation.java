/*
 * Represents a gateway operation as an immutable name and summary pair, with value equality over
 * both fields.
 */
package com.dortaria.diffusion.command.commands.gateway.operations;

import com.dortaria.diffusion.gateway.Gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GatewayOperation implements Gateway.Operation {

    private final String theName;
    private final String theSummary;

    public GatewayOperation(String name, String summary) {
        theName = name;
        theSummary = summary;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getSummary() {
        return theSummary;
    }

    /**
     * Both name and summary are compared with String.equals, so two operations are equal only when
     * both strings match exactly. This instance's name and summary must be non-null for the
     * comparison to run.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GatewayOperation)) return false;
        GatewayOperation other = (GatewayOperation) o;
        return theName.equals(other.theName) && theSummary.equals(other.theSummary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theSummary);
    }

    @Override
    public String toString() {
        return "Operation [Name=" + theName + ", Summary=" + theSummary + "]";
    }
}
