package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A request to register a control: the registration parameters, and the
 * {@link ConversationId} of the registration.
 *
 * @param <K> the type of the registration parameters
 */
public interface ControlRegistrationRequest<K extends ControlRegistrationParameters> {

    /**
     * @return the registration parameters
     */
    K getParameters();

    /**
     * @return the {@link ConversationId} of the registration
     */
    ConversationId getConversationID();
}
