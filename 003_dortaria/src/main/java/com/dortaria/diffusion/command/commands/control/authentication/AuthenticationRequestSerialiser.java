/*
 * Writes and reads an AuthenticationRequest as four consecutive fields: the principal as an
 * encoded string, then the credentials, the session details and the conversation id, each handled
 * by its own injected serialiser. Reading consumes them in exactly the same order and passes them
 * to the AuthenticationRequest constructor. The two methods must therefore change together,
 * because adding or reordering a field in only one of them makes every later field be read from
 * the wrong bytes.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises {@link AuthenticationRequest}.
 */
@Immutable
public final class AuthenticationRequestSerialiser extends AbstractSerialiser<AuthenticationRequest> {

    /**
     * Each nested part of the request has its own serialiser, supplied by the caller rather than
     * created here, so their wire formats are fixed by whoever builds this object.
     */
    private final CredentialsSerialiser credentialsSerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;
    private final SessionDetailsSerialiser sessionDetailsSerialiser;

    /**
     * Constructor for {@link AuthenticationRequestSerialiser}.
     * 
     * @param credentialsSerialiser {@link CredentialsSerialiser} for
     *        credentials
     * @param sessionDetailsSerialiser {@link SessionDetailsSerialiser} to
     *        serialise/deserialise the session during authentication.
     * @param conversationIDSerialiser {@link ConversationIdSerialiser} for the
     *        id of the request conversation
     */
    public AuthenticationRequestSerialiser(CredentialsSerialiser credentialsSerialiser,
            SessionDetailsSerialiser sessionDetailsSerialiser, ConversationIdSerialiser conversationIDSerialiser) {
        super(AuthenticationRequest.class);
        this.credentialsSerialiser = credentialsSerialiser;
        this.sessionDetailsSerialiser = sessionDetailsSerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    @Override
    public AuthenticationRequest readUnchecked(InputStream input) throws IOException {
        // The principal comes first, as a plain encoded string rather than through a serialiser.
        final String principal = EncodedDataCodec.readString(input);
        final Credentials credentials = credentialsSerialiser.read(input);
        final SessionDetails sessionDetails = sessionDetailsSerialiser.read(input);
        final ConversationId cid = conversationIDSerialiser.read(input);
        return new AuthenticationRequest(principal, credentials, sessionDetails, cid);
    }

    @Override
    public void write(OutputStream out, AuthenticationRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getPrincipal());
        credentialsSerialiser.write(out, request.getCredentials());
        sessionDetailsSerialiser.write(out, request.getSessionDetails());
        // The conversation id is taken from getContext() and written last, matching the fourth
        // value that readUnchecked reads back.
        conversationIDSerialiser.write(out, request.getContext());
    }
}
