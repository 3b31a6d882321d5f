package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Extended {@link Registration} interface with a {@link ConversationId}.
 *
 */
public interface InternalRegistration extends Registration {

    /**
     * Return the {@link ConversationId} associated with the registration.
     *
     * @return id
     */
    ConversationId getConversationId();
}
