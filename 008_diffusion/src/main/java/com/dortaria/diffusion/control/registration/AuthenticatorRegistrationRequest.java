package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Request to register an authenticator.
 *
 */
@Immutable
public final class AuthenticatorRegistrationRequest
    extends AbstractControlRegistrationRequest<AuthenticatorRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the {@link AuthenticatorRegistrationParameters}.
     * @param cid the {@link ConversationId}.
     */
    public AuthenticatorRegistrationRequest(AuthenticatorRegistrationParameters parameters, ConversationId cid) {
        super(parameters, cid);
    }

}
