/*
 * Encodes a peer authenticator's reply as an optional AuthenticatorResponse, using the nested
 * serialiser given to the constructor. write passes the response to writeNullable. readUnchecked
 * turns an absent value into the FAIL constant and a present one into a new
 * PeerAuthenticatorResponse.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PeerAuthenticatorResponse}: the authenticator
 * response if there is one; none means the peer failed to authenticate.
 */
@Immutable
@CommandSerialiser(
    spec = "peer-authenticator-response",
    valueType = PeerAuthenticatorResponse.class)
public final class PeerAuthenticatorResponseSerialiser extends AbstractSerialiser<PeerAuthenticatorResponse> {

    /**
     * Encodes the inner response when one is present, so the ALLOW, ABSTAIN and DENY layout is the
     * same here as in a direct authenticator response.
     */
    private final AuthenticatorResponseSerialiser theResponseSerialiser;

    public PeerAuthenticatorResponseSerialiser(AuthenticatorResponseSerialiser responseSerialiser) {
        theResponseSerialiser = responseSerialiser;
    }

    @Override
    public void write(OutputStream out, PeerAuthenticatorResponse value) throws IOException {
        // writeNullable writes a null response as absent, so the nested serialiser is called only
        // when there is a response.
        EncodedDataCodec.writeNullable(out, theResponseSerialiser, value.getResponse());
    }

    @Override
    protected PeerAuthenticatorResponse readUnchecked(InputStream in) throws IOException {
        final AuthenticatorResponse response = EncodedDataCodec.readNullable(in, theResponseSerialiser);
        // An absent response decodes to the FAIL constant rather than to a wrapper around null.
        return response == null ? PeerAuthenticatorResponse.FAIL : new PeerAuthenticatorResponse(response);
    }
}
