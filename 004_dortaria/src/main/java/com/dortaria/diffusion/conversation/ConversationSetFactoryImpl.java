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

    @Override
    public ConversationSet create(ConversationIdGenerator idGenerator) {
        // Each call builds an independent set with its own set number. The set reports responses
        // to unknown conversations itself.
        return new ConversationSetImpl(idGenerator);
    }
}
