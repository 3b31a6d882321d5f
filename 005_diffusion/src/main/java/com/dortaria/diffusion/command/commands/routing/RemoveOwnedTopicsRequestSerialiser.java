package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialise a {@link RemoveOwnedTopicsRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "remove-owned-topics-request",
    valueType = RemoveOwnedTopicsRequest.class
)
public final class RemoveOwnedTopicsRequestSerialiser extends AbstractSerialiser<RemoveOwnedTopicsRequest> {

    /**
     * The principal's bytes on the wire are whatever this injected serialiser produces, so a
     * change to its format changes this format too.
     */
    private final AuthenticatedPrincipalSerialiser authenticatedPrincipalSerialiser;

    /**
     * Constructor
     * @param authenticatedPrincipalSerialiser Serialiser for the authenticated user principal
     */
    public RemoveOwnedTopicsRequestSerialiser(AuthenticatedPrincipalSerialiser authenticatedPrincipalSerialiser) {
        this.authenticatedPrincipalSerialiser = authenticatedPrincipalSerialiser;
    }

    @Override
    public void write(OutputStream out, RemoveOwnedTopicsRequest value) throws IOException {
        // The wire order is principal then selector. readUnchecked must read in the same order,
        // and peers using the "remove-owned-topics-request" spec depend on it.
        authenticatedPrincipalSerialiser.write(out, value.getAuthenticatedPrincipal());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected RemoveOwnedTopicsRequest readUnchecked(InputStream in) throws IOException {
        // Mirrors write: the principal is read first and the selector string after it.
        AuthenticatedPrincipal authenticatedPrincipal = authenticatedPrincipalSerialiser.read(in);
        // The internal principal of the removal policies, which is compared by identity, is read as
        // itself. A session's removal is checked on its own member before it is sent, and a
        // principal with no roles (as the internal one is written) passes no such check.
        if (AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL.equals(authenticatedPrincipal)) {
            authenticatedPrincipal = AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL;
        }
        String selectorExpression = EncodedDataCodec.readString(in);
        return new RemoveOwnedTopicsRequest(authenticatedPrincipal, selectorExpression);
    }
}
