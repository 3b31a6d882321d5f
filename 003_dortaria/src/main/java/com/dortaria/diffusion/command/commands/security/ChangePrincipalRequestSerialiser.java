/*
 * Encodes a change-principal request as the principal name, written as an encoded string, followed
 * by the credentials, written through the credentials serialiser passed in; reading takes them
 * back in the same order and builds a new request.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
public class ChangePrincipalRequestSerialiser extends AbstractSerialiser<ChangePrincipalRequest> {

    private final CredentialsSerialiser credentialsSerialiser;

    public ChangePrincipalRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        super(ChangePrincipalRequest.class);
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    protected ChangePrincipalRequest readUnchecked(InputStream in)
            throws IOException {
        // The principal must be read before the credentials because write emits them in that
        // order; swapping either side misreads the stream.
        String principal = EncodedDataCodec.readString(in);
        Credentials credentials = credentialsSerialiser.read(in);
        return new ChangePrincipalRequest(principal, credentials);
    }

    @Override
    public void write(OutputStream out, ChangePrincipalRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        credentialsSerialiser.write(out, value.getCredentials());
    }

}
