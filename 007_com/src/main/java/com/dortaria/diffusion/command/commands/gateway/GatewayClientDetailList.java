/*
 * Wraps a list of gateway client details as one value, with equality, hashing and the text form
 * all delegating to the list.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Server representation of a list of {@link GatewayClientDetail} objects.
 *
 */
@Immutable
public final class GatewayClientDetailList {

    private final List<GatewayClientDetail> gatewayClientDetails;

    /**
     * Construct an instance of Gateway Client Details.
     *
     * @param gatewayClientDetails
     *            the list of Gateway Client Detail.
     */
    public GatewayClientDetailList(List<GatewayClientDetail> gatewayClientDetails) {
        this.gatewayClientDetails = gatewayClientDetails;
    }

    public List<GatewayClientDetail> getGatewayClientDetails() {
        return gatewayClientDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientDetailList)) {
            return false;
        }
        GatewayClientDetailList that = (GatewayClientDetailList) o;
        // List equality is order-sensitive, so the same details in a different order make two
        // instances unequal; a null list equals only another null list.
        return Objects.equals(gatewayClientDetails, that.gatewayClientDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gatewayClientDetails);
    }

    @Override
    public String toString() {
        // Takes its prefix from the runtime simple class name, which for this final class is
        // always GatewayClientDetailList.
        return getClass().getSimpleName() + " [GatewayClientDetails=" + gatewayClientDetails + "]";
    }
}
