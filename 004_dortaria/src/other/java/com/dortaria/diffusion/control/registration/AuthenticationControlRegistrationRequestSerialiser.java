/*
 * Serialises authentication control registration requests through the generic request serialiser.
 * The inherited write emits the parameters with the given
 * AuthenticationControlRegistrationParametersSerialiser and then the conversation id, and the
 * inherited read takes them back in that order. completeRead only pairs the two into a request,
 * since the request has no fields of its own on the wire.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticationControlRegistrationRequest}s.
 */
@Immutable
@CommandSerialiser(
    spec = "authentication-control-registration-request",
    valueType = AuthenticationControlRegistrationRequest.class)
public class AuthenticationControlRegistrationRequestSerialiser
        extends AbstractControlRegistrationRequestSerialiser<AuthenticationControlRegistrationRequest,
                AuthenticationControlRegistrationParameters> {

    /**
     * Constructor.
     * @param parametersSerialiser {@link AuthenticationControlRegistrationParametersSerialiser}
     * @param conversationIDSerialiser {@link ConversationIdSerialiser}
     */
    public AuthenticationControlRegistrationRequestSerialiser(
            AuthenticationControlRegistrationParametersSerialiser parametersSerialiser,
            ConversationIdSerialiser conversationIDSerialiser) {

        super(AuthenticationControlRegistrationRequest.class, parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected AuthenticationControlRegistrationRequest completeRead(
            final InputStream in,
            final AuthenticationControlRegistrationParameters parameters,
            final ConversationId cid) throws IOException {

        // Nothing further is read from the stream, so a request occupies exactly the bytes of its
        // parameters plus its conversation id.
        return new AuthenticationControlRegistrationRequest(parameters, cid);
    }
}
