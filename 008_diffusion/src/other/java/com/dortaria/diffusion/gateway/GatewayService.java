/*
 * Holds a service's detail together with its request stream as a fixed pair. The registry handlers
 * read both parts through the two getters. Equality compares the detail by value and the stream by
 * identity.
 */
package com.dortaria.diffusion.gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A gateway service: its detail and its request stream.
 */
@Immutable
public final class GatewayService implements Gateway.Service {
    private final Gateway.ServiceDetail theDetail;
    private final Gateway.RequestStream theRequestStream;

    /**
     * Constructor.
     *
     * @param detail the service detail.
     * @param requestStream the request stream for the service.
     */
    public GatewayService(Gateway.ServiceDetail detail, Gateway.RequestStream requestStream) {
        theDetail = detail;
        theRequestStream = requestStream;
    }

    @Override
    public Gateway.ServiceDetail getDetail() {
        return theDetail;
    }

    @Override
    public Gateway.RequestStream getRequestStream() {
        return theRequestStream;
    }

    @Override
    public int hashCode() {
        // Hashes both fields. Equal services share the same stream object, so they produce the
        // same stream hash.
        return Objects.hash(theDetail, theRequestStream);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayService)) {
            return false;
        }

        final GatewayService other = (GatewayService) obj;

        // Two services with equal details but different stream objects are not equal. This means a
        // service re-created over a new stream never matches the old one.
        return theDetail.equals(other.theDetail) &&
            theRequestStream == other.theRequestStream;
    }

    @Override
    public String toString() {
        return "Service [" + theDetail + ", Request Stream=" + theRequestStream + "]";
    }
}
