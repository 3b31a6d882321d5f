package com.dortaria.diffusion.conversation;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ConversationSetFactory}.
 *<p>
 * Used to register {@link ResponseHandler}
 * and create a new conversation in {@link ConversationSetImpl}.
 */
@Immutable
public final class ConversationSetFactoryImpl
        implements ConversationSetFactory {

    private final ErrorHandler unknownConversationHandler;

    /**
     * Constructor.
     * @param unknownConversationHandler the error handler for the factory
     */
    public ConversationSetFactoryImpl(
            ErrorHandler unknownConversationHandler) {
        this.unknownConversationHandler = unknownConversationHandler;
    }

    @Override
    public ConversationSet create(ConversationIdGenerator idGenerator) {
        // Each call builds an independent set with its own set number. Every set shares this
        // single error handler for both handler exceptions and responses to unknown conversations.
        return new ConversationSetImpl(
            idGenerator,
            unknownConversationHandler);
    }
}
