package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for instances of
 * {@link AuthenticationControlRegistrationRequest}.
 *
 * <p>Serialised according to the format for instances of
 * {@code AuthenticationControlRegistrationRequest}, a variant of the
 * format for {@link ControlRegistrationRequest}; that is, essentially a tuple of
 * an {@link AuthenticationControlRegistrationParameters}, and a {@link ConversationId}.
 */
@Immutable
public class AuthenticationControlRegistrationRequestSerialiser
    extends
    AbstractControlRegistrationRequestSerialiser<AuthenticationControlRegistrationRequest, AuthenticationControlRegistrationParameters>
{
    /**
     * Constructor.
     *
     * @param serialiser a
     *     {@link AuthenticationControlRegistrationParametersSerialiser}
     *     used to serialise control-registration-keys.
     * @param conversationIDSerialiser a {@link ConversationIdSerialiser}
     *     used to serialise conversation ids.
     */
    public AuthenticationControlRegistrationRequestSerialiser(
        final AuthenticationControlRegistrationParametersSerialiser serialiser,
        final ConversationIdSerialiser conversationIDSerialiser)
    {
        // The parameters serialiser chosen here fixes how the key part of a request is encoded.
        // completeRead receives the key and conversation id already decoded.
        super(AuthenticationControlRegistrationRequest.class, serialiser, conversationIDSerialiser);
    }


    @Override
    protected AuthenticationControlRegistrationRequest completeRead(InputStream input,
        AuthenticationControlRegistrationParameters key, ConversationId conversationId)
        throws IOException
    {
        // Nothing follows the key and conversation id, so no further input is read.
        return new AuthenticationControlRegistrationRequest(key, conversationId);
    }
}
