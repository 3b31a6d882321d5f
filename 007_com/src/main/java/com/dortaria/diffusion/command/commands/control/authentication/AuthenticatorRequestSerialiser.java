/*
 * Encodes and decodes the request sent to an authenticator as a principal string, credentials, a
 * map of session properties, a map of proposed properties and a conversation ID. write and
 * readUnchecked handle these fields in the same order and must stay in step, because swapping any
 * two fields shifts every field after them. Credentials and the conversation ID are delegated to
 * the serialisers given to the constructor, while strings and maps go through EncodedDataCodec.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticatorRequest}: the principal, the
 * credentials, the session properties, the proposed properties, then the
 * conversation ID, in the order of the authentication request.
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-request",
    valueType = AuthenticatorRequest.class)
public final class AuthenticatorRequestSerialiser extends
        AbstractSerialiser<AuthenticatorRequest> {

    /**
     * Shared with other serialisers; it encodes the credentials between the principal and the
     * maps.
     */
    private final CredentialsSerialiser credentialsSerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;

    public AuthenticatorRequestSerialiser(
        CredentialsSerialiser credentialsSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    @Override
    public AuthenticatorRequest readUnchecked(InputStream input)
            throws IOException {
        // Each read consumes exactly the bytes that the matching call in write produced, in the
        // same order.
        String principal = EncodedDataCodec.readString(input);
        Credentials credentials = credentialsSerialiser.read(input);
        // Session properties come before proposed properties; both are string maps, so reading
        // them the other way round would still decode without error but would give the wrong
        // values.
        Map<String, String> sessionProperties = EncodedDataCodec.readStringMap(input);
        Map<String, String> proposedProperties = EncodedDataCodec.readStringMap(input);
        ConversationId cid = conversationIDSerialiser.read(input);
        return new AuthenticatorRequest(
            principal,
            credentials,
            sessionProperties,
            proposedProperties,
            cid);
    }

    @Override
    public void write(OutputStream out, AuthenticatorRequest request)
            throws IOException {
        EncodedDataCodec.writeString(out, request.getPrincipal());
        credentialsSerialiser.write(out, request.getCredentials());
        EncodedDataCodec.writeStringMap(out, request.getSessionProperties());
        EncodedDataCodec.writeStringMap(out, request.getProposedProperties());
        // The request's context is the conversation ID, written last; readUnchecked passes it as
        // the final constructor argument.
        conversationIDSerialiser.write(out, request.getContext());
    }
}
