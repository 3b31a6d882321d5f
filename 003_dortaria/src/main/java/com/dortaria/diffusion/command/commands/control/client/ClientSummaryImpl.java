/*
 * Immutable value holding a client's principal, client type and transport type, exposed through
 * the ClientSummary getters. equals and hashCode both use all three fields, so two instances with
 * equal values act as the same key in hashed collections. toString lists the three values in
 * brackets after the simple class name.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.ClientSummary;

import net.jcip.annotations.Immutable;

/**
 * Client summary implementation.
 */
@Immutable
public final class ClientSummaryImpl implements ClientSummary {

    private final String principal;
    private final ClientType clientType;
    private final TransportType transportType;

    /**
     * Constructor.
     *
     * @param principal
     *            the principal
     * @param clientType
     *            the client type
     * @param transportType
     *            the transport type
     */
    public ClientSummaryImpl(
            String principal,
            ClientType clientType,
            TransportType transportType) {
        this.principal = principal;
        this.clientType = clientType;
        this.transportType = transportType;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public ClientType getClientType() {
        return clientType;
    }

    @Override
    public TransportType getTransportType() {
        return transportType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Each field's hashCode is called directly and the constructor does not check its
        // arguments, so hashing requires all three fields to be non-null.
        int result = this.principal.hashCode();
        // This is the usual multiply-by-31 combination: result = 31 * h(principal) +
        // h(clientType), then 31 * that + h(transportType). Swapping the field order would
        // therefore change the hash.
        result = (prime * result) + this.clientType.hashCode();
        result = (prime * result) + this.transportType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() means an object of any other ClientSummary implementation is never
        // equal to this one, even when it reports the same three values.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final ClientSummaryImpl other = (ClientSummaryImpl)o;
        // The types are compared with ==, so they match only when they are the very same instance.
        if (this.clientType != other.clientType) {
            return false;
        }
        if (this.transportType != other.transportType) {
            return false;
        }
        // The principal is compared last with equals, so a null principal on this object throws
        // NullPointerException here.
        if (!this.principal.equals(other.principal)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The 50 is only an initial capacity; the builder grows if the text is longer.
        final StringBuilder result = new StringBuilder(50);
        result.append(getClass().getSimpleName()).append(" [");
        // For a principal "p", the output reads "ClientSummaryImpl [p, <clientType>,
        // <transportType>]".
        result.append(this.principal).append(", ").append(this.clientType).append(", ");
        result.append(this.transportType);
        result.append(']');
        return result.toString();
    }

    /**
     * Appends extra details to a string form; adds nothing here.
     *
     * @param result
     *            where to append details
     */
    protected void appendStringDetails(StringBuilder result) {
    }
}
