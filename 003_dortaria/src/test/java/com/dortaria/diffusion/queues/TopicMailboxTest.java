/*
 * Tests TopicMailbox.appendConflate when the policy matches an earlier message and not the last
 * one. After the update merges into that earlier message, both original messages stay in place, in
 * their original order.
 */
package com.dortaria.diffusion.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.api.config.ConflationPolicyConfig.Mode;
import com.dortaria.diffusion.api.internal.config.ConflationPolicyConfigImpl;
import com.dortaria.diffusion.message.DeltaMessage;

import org.junit.jupiter.api.Test;

class TopicMailboxTest {

    /**
     * All messages share topic T and are marked as able to conflate.
     */
    private static DeltaMessage conflatable() throws Exception {
        final DeltaMessage message = new DeltaMessage("T", 10);
        message.setCanConflate(true);
        return message;
    }

    @Test
    void mergeIntoAnEarlierMessageKeepsTheTail() throws Exception {
        final DeltaMessage first = conflatable();
        final DeltaMessage last = conflatable();
        final TopicMailbox mailbox = new TopicMailbox("T");
        mailbox.addMessage(first);
        mailbox.addMessage(last);

        // The update matches the first message, and the merger merges it into that message.
        final ConflationPolicyConfigImpl policy = new ConflationPolicyConfigImpl(null, "merge", Mode.APPEND,
            (a, b) -> a == first || b == first, (oldMsg, newMsg) -> oldMsg);

        // The policy's matcher accepts a pair only when first is in it and its merger returns the
        // old message, so the new update merges into first; the expected 2 is the two messages
        // left, first then last.
        assertEquals(2, mailbox.appendConflate(conflatable(), policy));
        assertSame(first, mailbox.pollMessage());
        assertSame(last, mailbox.pollMessage());
    }
}
