/*
 * Checks that when a response handler responds to its own conversation and then discards it from
 * inside onResponse, the nested response is handled at once, but the discard reaches the handler
 * only after the outer onResponse returns.
 */
package com.dortaria.diffusion.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Responses and discards of a set's conversations.
 */
class ConversationSetImplTest {

    @Test
    void aDiscardInAHandlerThatRespondedToItsOwnConversationWaitsForTheHandler() throws Exception {
        final ConversationSet set = new ConversationSetFactoryImpl().create(new ConversationIdGenerator());
        // Handler calls append here in the order they happen, so the final assertion checks
        // ordering as well as content.
        final List<String> events = new CopyOnWriteArrayList<>();
        final ConversationId cid = set.newConversation(new SkeletonResponseHandler() {
            @Override
            public boolean onResponse(ConversationId id, Object response) {
                if ("outer".equals(response)) {
                    try {
                        // The nested response is handled before this call returns, which is why
                        // "inner handled" comes first in the expected list.
                        set.respond(id, "inner");
                    }
                    catch (NoSuchConversationException e) {
                        throw new AssertionError(e);
                    }
                    // The discard is asked for while the outer call is still running; the
                    // assertion expects "discarded" only after "outer handled".
                    set.discard(id, new Exception("discarded"));
                }
                events.add(response + " handled");
                return false;
            }

            @Override
            public boolean onResponse(ConversationId id, Object response1, Object response2) {
                return false;
            }

            @Override
            public void onDiscard(ConversationId id, Throwable reason) {
                events.add("discarded");
            }
        });

        set.respond(cid, "outer");

        assertEquals(List.of("inner handled", "outer handled", "discarded"), events);
    }
}
