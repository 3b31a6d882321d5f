package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * Represents a peer's session.
 *
 */
public interface PeerSession {

    /**
     * @return the peer's service locator
     */
    ServiceLocator getServiceLocator();

    /**
     * @return the peer's conversations
     */
    ConversationSet getConversations();

    /**
     * Redeclaring toString makes it part of the interface's contract, although every
     * implementation already inherits one from Object.
     */
    @Override
    String toString();

}
