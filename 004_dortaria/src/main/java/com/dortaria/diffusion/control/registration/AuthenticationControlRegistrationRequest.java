package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Request to register a client op- authentication control.
 */
@Immutable
public class AuthenticationControlRegistrationRequest
        extends AbstractControlRegistrationRequest<AuthenticationControlRegistrationParameters> {

    /**
     * Constructor.
     * @param parameters {@link ControlRegistrationParameters}
     * @param cid {@link ConversationId}
     */
    public AuthenticationControlRegistrationRequest(
            final AuthenticationControlRegistrationParameters parameters,
            final ConversationId cid) {

        // Adds no fields. Its wire form is just its parameters and conversation ID.
        super(parameters, cid);
    }
}
