/*
 * Encodes a change-principal request as a principal string followed by the credentials, delegating
 * the credentials part to an injected serialiser; read consumes the same two fields in the same
 * order and rebuilds the request.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ChangePrincipalRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec="change-principal-request", valueType=ChangePrincipalRequest.class)
public class ChangePrincipalRequestSerialiser extends AbstractSerialiser<ChangePrincipalRequest> {

    private final CredentialsSerialiser credentialsSerialiser;
    /**
     * Constructor.
     */
    public ChangePrincipalRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        super(ChangePrincipalRequest.class);
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    protected ChangePrincipalRequest readUnchecked(InputStream in) throws IOException {
        // Reading must mirror write: the principal comes first, so swapping these two steps would
        // misparse every stream written by write.
        String principal = EncodedDataCodec.readString(in);
        Credentials credentials = this.credentialsSerialiser.read(in);
        return new ChangePrincipalRequest(principal, credentials);
    }

    @Override
    public void write(OutputStream out, ChangePrincipalRequest value) throws IOException {
        // Principal first, then credentials; this order is the layout that readUnchecked relies
        // on.
        EncodedDataCodec.writeString(out, value.getPrincipal());
        this.credentialsSerialiser.write(out, value.getCredentials());
    }

}
