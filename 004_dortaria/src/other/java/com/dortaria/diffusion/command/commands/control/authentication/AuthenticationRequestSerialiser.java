/*
 * Encodes an AuthenticationRequest as a principal string, credentials, session details and a
 * conversation ID. Each part is delegated to its own serialiser, except the principal, which uses
 * the shared string codec. Reading takes the same four values in the same order and builds the
 * request with the decoded conversation ID. The three helper serialisers are injected through the
 * constructor and kept for every call.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises {@link AuthenticationRequest}s.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "authentication-request",
    valueType = AuthenticationRequest.class)
public final class AuthenticationRequestSerialiser extends
        AbstractSerialiser<AuthenticationRequest> {

    /**
     * Each nested part of the request has its own serialiser; the principal needs none because it
     * is a plain string.
     */
    private final CredentialsSerialiser credentialsSerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;
    private final SessionDetailsSerialiser sessionDetailsSerialiser;

    /**
     * Constructs a new instance.
     *
     * @param credentialsSerialiser The credentials serialiser.
     * @param sessionDetailsSerialiser The session details serialiser.
     * @param conversationIDSerialiser The conversation ID serialiser.
     */
    public AuthenticationRequestSerialiser(
        CredentialsSerialiser credentialsSerialiser,
        SessionDetailsSerialiser sessionDetailsSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        super(AuthenticationRequest.class);

        this.credentialsSerialiser = credentialsSerialiser;
        this.sessionDetailsSerialiser = sessionDetailsSerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    /**
     * @see com.dortaria.diffusion.io.serialisation.api.Reader#read(InputStream)
     */
    @Override
    public AuthenticationRequest readUnchecked(InputStream input)
            throws IOException {

        // The order here must match write: principal, credentials, session details, then
        // conversation ID.
        String principal = EncodedDataCodec.readString(input);
        Credentials credentials = credentialsSerialiser.read(input);
        SessionDetails sessionDetails = sessionDetailsSerialiser.read(input);
        ConversationId cid = conversationIDSerialiser.read(input);

        // The four-argument constructor sets the context directly, so getContext works on the
        // decoded request without a later setContext.
        return new AuthenticationRequest(
            principal,
            credentials,
            sessionDetails,
            cid);
    }

    /**
     * @see com.dortaria.diffusion.io.serialisation.api.Writer#write(OutputStream,
     *      Object)
     */
    @Override
    public void write(OutputStream out, AuthenticationRequest request)
            throws IOException {

        EncodedDataCodec.writeString(out, request.getPrincipal());
        credentialsSerialiser.write(out, request.getCredentials());
        sessionDetailsSerialiser.write(out, request.getSessionDetails());
        // getContext throws IllegalStateException when no conversation ID has been set, so a
        // request must get its context, from the constructor or from setContext, before it is
        // written.
        conversationIDSerialiser.write(out, request.getContext());
    }

}
