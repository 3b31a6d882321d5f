/*
 * Writes a ReauthenticateRequest as its principal string, then its credentials through the
 * injected CredentialsSerialiser, then the proposed properties as a string map, and reads the
 * three back in that same order. The credentials encoding belongs entirely to the supplied
 * serialiser, so both ends must use a compatible one.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link ReauthenticateRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "reauthenticate-request", valueType = ReauthenticateRequest.class)
public final class ReauthenticateRequestSerialiser extends AbstractSerialiser<ReauthenticateRequest> {

    private final CredentialsSerialiser theCredentialsSerialiser;

    /**
     * Constructor with credentials serialiser.
     *
     * @param credentialsSerialiser serialiser for credentials.
     */
    public ReauthenticateRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        this.theCredentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream out, ReauthenticateRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getPrincipal());
        theCredentialsSerialiser.write(out, request.getCredentials());
        EncodedDataCodec.writeStringMap(out, request.getProposedSessionProperties());
    }

    @Override
    protected ReauthenticateRequest readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the stream is consumed as
        // principal, credentials, then properties, matching write; reordering these arguments
        // would misread the stream.
        return new ReauthenticateRequest(
                EncodedDataCodec.readString(in),
                theCredentialsSerialiser.read(in),
                EncodedDataCodec.readStringMap(in));
    }
}
