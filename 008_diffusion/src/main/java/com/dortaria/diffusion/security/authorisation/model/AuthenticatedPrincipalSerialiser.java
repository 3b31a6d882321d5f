/*
 * Converts an authenticated principal to and from a stream: write emits the name and then the
 * roles, and readUnchecked reads them back in that same order to rebuild the principal as an
 * AuthenticatedPrincipalImpl.
 */
package com.dortaria.diffusion.security.authorisation.model;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticatedPrincipal}: the principal's name
 * followed by its assigned roles.
 */
@Immutable
public final class AuthenticatedPrincipalSerialiser extends AbstractSerialiser<AuthenticatedPrincipal> {

    /**
     * Constructor.
     */
    public AuthenticatedPrincipalSerialiser() {
        super(AuthenticatedPrincipal.class);
    }

    @Override
    public void write(OutputStream out, AuthenticatedPrincipal value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        // Roles come after the name, so reading them first would misparse the stream.
        EncodedDataCodec.writeStrings(out, value.getAssignedRoles());
    }

    @Override
    protected AuthenticatedPrincipal readUnchecked(InputStream in) throws IOException {
        final String principal = EncodedDataCodec.readString(in);
        // Whatever implementation was written, the value read back is always an
        // AuthenticatedPrincipalImpl.
        return new AuthenticatedPrincipalImpl(principal, ImmutableSet.from(EncodedDataCodec.readStrings(in)));
    }
}
