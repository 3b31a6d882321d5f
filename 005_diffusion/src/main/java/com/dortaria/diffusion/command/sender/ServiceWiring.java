package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * The components used to call services of one peer: the conversations
 * awaiting its responses and the locator of its services.
 *
 */
public interface ServiceWiring {

    /**
     * @return the conversations awaiting responses from the peer
     */
    ConversationSet getConversations();

    /**
     * Discard the current conversations, ending each with the given reason,
     * and use a new set for later requests.
     *
     * @param throwable the reason the current conversations end
     */
    void replaceConversationSet(Throwable throwable);

    /**
     * @return the locator of the peer's services
     */
    ServiceLocator getServiceLocator();
}
