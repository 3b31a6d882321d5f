/*
 * Pairs a gateway client key with the details of the sessions connected for that client. It
 * implements the GatewayControl.ClientDetail view, using the concrete key and details classes as
 * return types. Equality, hashing and the text form all combine both fields.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.control.GatewayControl;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Server representation of a {@link GatewayControl.ClientDetail}.
 *
 */
@Immutable
public final class GatewayClientDetail implements GatewayControl.ClientDetail {

    private final GatewayClientKey key;
    private final GatewayConnectedClientDetails connectedClientDetails;

    /**
     * Construct an instance of Gateway Client Detail.
     * @param key the gateway client key
     * @param connectedClientDetails the connected client details
     */
    public GatewayClientDetail(GatewayClientKey key,
                               GatewayConnectedClientDetails connectedClientDetails) {
        this.key = key;
        this.connectedClientDetails = connectedClientDetails;
    }

    @Override
    public GatewayClientKey getKey() {
        return key;
    }

    @Override
    public GatewayConnectedClientDetails getConnectedClientDetails() {
        return connectedClientDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientDetail)) {
            return false;
        }
        GatewayClientDetail that = (GatewayClientDetail) o;
        // Objects.equals tolerates null fields, so two details with a null connectedClientDetails
        // compare equal when their keys match.
        return
                Objects.equals(key, that.key)
                && Objects.equals(connectedClientDetails, that.connectedClientDetails);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hash codes consistent with
        // equality.
        return Objects.hash(key, connectedClientDetails);
    }

    @Override
    public String toString() {
        // Embeds the details' own toString, which prints session ids and mode without a class
        // prefix.
        return "GatewayClientDetail["
               + "clientKey=" + key
               + ", connectedClientDetails=" + connectedClientDetails
               + "]";
    }
}
