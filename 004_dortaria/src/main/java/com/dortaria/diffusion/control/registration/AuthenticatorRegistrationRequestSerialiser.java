package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for AuthenticatorRegistrationRequest messages.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-registration-request",
    valueType = AuthenticatorRegistrationRequest.class
)
public final class AuthenticatorRegistrationRequestSerialiser
    extends AbstractControlRegistrationRequestSerialiser<AuthenticatorRegistrationRequest,
    AuthenticatorRegistrationParameters> {

    /**
     * Constructor
     * @param parametersSerialiser serialiser for the control parameters
     * @param conversationIDSerialiser serialiser for the conversation ID
     */
    public AuthenticatorRegistrationRequestSerialiser(
        AuthenticatorRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        // Passing the typed parameters serialiser makes the decoded parameters arrive as
        // AuthenticatorRegistrationParameters, as completeRead expects.
        super(AuthenticatorRegistrationRequest.class, parametersSerialiser, conversationIDSerialiser);
    }

    /**
     * Nothing follows the parameters and conversation ID on the wire, so the stream is not read
     * here.
     */
    @Override
    protected AuthenticatorRegistrationRequest completeRead(
        InputStream in, AuthenticatorRegistrationParameters parameters,
        ConversationId cid)
        throws IOException {
        return new AuthenticatorRegistrationRequest(parameters, cid);
    }
}
