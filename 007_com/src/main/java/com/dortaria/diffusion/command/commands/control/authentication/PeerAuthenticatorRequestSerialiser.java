/*
 * Encodes and decodes a request to a peer authenticator. The fields are a handler name, a
 * principal, credentials, a map of session properties and a map of proposed properties. Unlike
 * AuthenticatorRequestSerialiser, it carries no conversation ID. write and readUnchecked handle
 * the fields in the same order, and credentials go through the serialiser given to the
 * constructor.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PeerAuthenticatorRequest}: the handler name, the
 * principal, the credentials, the session properties, then the proposed
 * properties.
 */
@Immutable
@CommandSerialiser(
    spec = "peer-authenticator-request",
    valueType = PeerAuthenticatorRequest.class)
public final class PeerAuthenticatorRequestSerialiser extends
        AbstractSerialiser<PeerAuthenticatorRequest> {

    /**
     * Encodes the credentials that sit between the two strings and the two maps.
     */
    private final CredentialsSerialiser credentialsSerialiser;

    public PeerAuthenticatorRequestSerialiser(CredentialsSerialiser credentialsSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public PeerAuthenticatorRequest readUnchecked(InputStream input) throws IOException {
        // Two strings come in a row, the handler name and then the principal; the decoder cannot
        // tell them apart, so only the matching order in write keeps them straight.
        String handlerName = EncodedDataCodec.readString(input);
        String principal = EncodedDataCodec.readString(input);
        Credentials credentials = credentialsSerialiser.read(input);
        // The same holds for the two maps: session properties first, then proposed properties.
        Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(input);
        Map<String, String> proposedProperties = EncodedDataCodec.readStringMap(input);
        return new PeerAuthenticatorRequest(
            handlerName,
            principal,
            credentials,
            sessionProperties,
            proposedProperties);
    }

    @Override
    public void write(OutputStream out, PeerAuthenticatorRequest request) throws IOException {
        // The handler name is written first, ahead of everything that
        // AuthenticatorRequestSerialiser also writes.
        EncodedDataCodec.writeString(out, request.getHandlerName());
        EncodedDataCodec.writeString(out, request.getPrincipal());
        credentialsSerialiser.write(out, request.getCredentials());
        EncodedDataCodec.writeStringMap(out, request.getSessionProperties());
        EncodedDataCodec.writeStringMap(out, request.getProposedProperties());
    }
}
