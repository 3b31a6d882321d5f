/*
 * Pairs a gateway service's detail with the request stream used to send that service requests, as
 * an immutable value. Both fields are set once in the constructor and never change, and equality
 * and hashing are built from the same two fields.
 */
package com.dortaria.diffusion.gateway;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Gateway.Service}
 */
@Immutable
public final class GatewayService implements Gateway.Service {

    private final Gateway.ServiceDetail theDetail;
    private final Gateway.RequestStream theRequestStream;

    /**
     * Create.
     * @param detail The service detail
     * @param requestStream The request stream
     */
    public GatewayService(
        Gateway.ServiceDetail detail,
        Gateway.RequestStream requestStream) {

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

        // Details are compared by value but request streams by identity, so two services with
        // equal details and distinct stream objects are unequal.
        return theDetail.equals(other.theDetail)
            && theRequestStream == other.theRequestStream;
    }

    @Override
    public String toString() {
        return "Service ["
            + theDetail
            + ", Request Stream="
            + theRequestStream
            + "]";
    }

}
