package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Wrapper around the command request object, retaining the origin and context
 * of the request.
 *
 */
@Immutable
public final class PeerMessagingSendRequest {

    private final InternalSessionId origin;
    private final Map<String, String> properties;
    private final MessagingSendRequest request;

    /**
     * Sole constructor.
     *
     * @param origin the origin session of the request
     * @param properties the session's properties
     * @param request the command request
     */
    public PeerMessagingSendRequest(
        InternalSessionId origin,
        Map<String, String> properties,
        MessagingSendRequest request) {
        this.origin = origin;
        // The map is kept as given, not copied. Changes made to it afterwards show up in
        // getProperties, equals and hashCode.
        this.properties = properties;
        this.request = request;
    }

    /**
     * @return the origin
     */
    public InternalSessionId getOrigin() {
        return this.origin;
    }

    /**
     * @return the request
     */
    public MessagingSendRequest getRequest() {
        return this.request;
    }

    /**
     * @return the properties
     */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so comparing classes gives the same result as an instanceof check.
        // Null fields are allowed because comparison goes through Objects.equals.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PeerMessagingSendRequest that = (PeerMessagingSendRequest) o;
        return Objects.equals(this.origin, that.origin)
            && Objects.equals(this.properties, that.properties)
            && Objects.equals(this.request, that.request);
    }

    @Override
    public int hashCode() {
        // The field order differs from equals, which does not affect consistency. Objects.hash
        // also tolerates null fields.
        return Objects.hash(this.origin, this.request, this.properties);
    }

    @Override
    public String toString() {
        return "PeerMessagingSendRequest{" +
            "origin=" + this.origin +
            ", properties=" + this.properties +
            ", request=" + this.request +
            '}';
    }
}
