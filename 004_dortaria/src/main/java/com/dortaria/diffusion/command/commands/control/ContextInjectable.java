package com.dortaria.diffusion.command.commands.control;

import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A command sent to a control, into which the {@link ConversationId} of the
 * control registration is injected before it is sent.
 *
 */
public interface ContextInjectable {

    /**
     * Set the conversation ID. It can be set once only.
     *
     * @param context the conversation ID
     */
    void setContext(ConversationId context);

    /**
     * @return the conversation ID
     */
    ConversationId getContext();
}
