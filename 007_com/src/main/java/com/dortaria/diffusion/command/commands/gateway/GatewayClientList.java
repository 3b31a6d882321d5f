/*
 * Wraps a list of gateway clients as a value whose equality, hash code and text form all come from
 * that list alone.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Server representation of a list of {@link GatewayClient} objects.
 *
 */
@Immutable
public final class GatewayClientList {

    private final List<GatewayClient> gatewayClients;

    /**
     * Construct an instance of Gateway Clients.
     *
     * @param gatewayClients
     *            the list of Gateway Clients.
     */
    public GatewayClientList(List<GatewayClient> gatewayClients) {
        // The list is kept by reference, so equality and hashing read its contents at each call.
        this.gatewayClients = gatewayClients;
    }

    public List<GatewayClient> getGatewayClients() {
        return gatewayClients;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientList)) {
            return false;
        }
        GatewayClientList that = (GatewayClientList) o;
        // Two instances whose lists are both null are equal.
        return Objects.equals(gatewayClients, that.gatewayClients);
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array, so the result is 31 plus the list's hash; a null list gives
        // 31.
        return Objects.hash(gatewayClients);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [GatewayClients=" + gatewayClients + "]";
    }
}
