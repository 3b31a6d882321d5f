package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Request to register a message receiver control.
 *
 */
@Immutable
public final class MessageReceiverControlRegistrationRequest
    extends AbstractControlRegistrationRequest<MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the {@link MessageReceiverControlRegistrationParameters}.
     * @param cid the {@link ConversationId}.
     */
    public MessageReceiverControlRegistrationRequest(MessageReceiverControlRegistrationParameters parameters, ConversationId cid) {
        super(parameters, cid);
    }

}
