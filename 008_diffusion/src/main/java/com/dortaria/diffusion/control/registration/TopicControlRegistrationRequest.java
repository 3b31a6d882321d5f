package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Request to register a topic control.
 *
 */
@Immutable
public final class TopicControlRegistrationRequest
    extends AbstractControlRegistrationRequest<TopicControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the {@link TopicControlRegistrationParameters}.
     * @param cid the {@link ConversationId}.
     */
    public TopicControlRegistrationRequest(TopicControlRegistrationParameters parameters, ConversationId cid) {
        super(parameters, cid);
    }

}
