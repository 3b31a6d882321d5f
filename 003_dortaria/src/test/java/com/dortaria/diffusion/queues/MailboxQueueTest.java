/*
 * Tests MailboxQueue: removing messages by topic name and by selector, offering again after a
 * removal, and peeking after conflation. Each test offers DeltaMessage instances and then checks
 * the exact objects that poll and peek give back, in order.
 */
package com.dortaria.diffusion.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig.Mode;
import com.dortaria.diffusion.message.DeltaMessage;

import org.junit.jupiter.api.Test;

class MailboxQueueTest {

    /**
     * Every test message is made through this helper with the same second argument, 10, so
     * messages differ only by topic.
     */
    private static DeltaMessage message(String topic) throws Exception {
        return new DeltaMessage(topic, 10);
    }

    @Test
    void removedTopicLeavesNoEntriesForTheReusedMailbox() throws Exception {
        final MailboxQueue queue = new MailboxQueue();
        queue.offer(message("A"));
        queue.offer(message("A"));
        final DeltaMessage b = message("B");
        queue.offer(b);

        // Both messages on A are removed, hence 2; C offered afterwards must still come out after
        // B with nothing of A left between them.
        assertEquals(2, queue.remove("A"));
        final DeltaMessage c = message("C");
        queue.offer(c);

        assertSame(b, queue.poll());
        assertSame(c, queue.poll());
        assertNull(queue.poll());
    }

    @Test
    void selectorRemovesTheMessagesOfEveryTopic() throws Exception {
        final MailboxQueue queue = new MailboxQueue();
        for (int i = 0; i < 200; i++) {
            queue.offer(message("T" + i));
        }

        // One selector that matches everything removes all 200 messages, one on each of 200
        // topics.
        assertEquals(200, queue.remove(message -> true));
        assertNull(queue.poll());
    }

    @Test
    void selectorRemovalLeavesNoEntriesForTheReusedMailbox() throws Exception {
        final MailboxQueue queue = new MailboxQueue();
        final DeltaMessage a1 = message("A");
        final DeltaMessage a2 = message("A");
        final DeltaMessage b = message("B");
        queue.offer(a1);
        queue.offer(a2);
        queue.offer(b);

        // Only a1 matches the selector, so the count is 1 and a2 becomes the head.
        assertEquals(1, queue.remove(message -> message == a1));
        assertSame(a2, queue.poll());
        final DeltaMessage c = message("C");
        queue.offer(c);

        assertSame(b, queue.poll());
        assertSame(c, queue.poll());
    }

    @Test
    void peekDropsAPlaceholderAheadOfAMessage() throws Exception {
        final String topic = "MailboxQueueTest/peek";
        final ConflationConfig conflation = ConfigManager.getConfig().getConflation();
        // The policy is added to the shared global configuration, so the finally block must remove
        // it again or other tests would see APPEND conflation on this topic.
        conflation.addPolicy("MailboxQueueTest", Mode.APPEND);
        conflation.setTopicPolicy(topic, "MailboxQueueTest");

        try {
            final MailboxQueue queue = new MailboxQueue();
            final DeltaMessage first = message(topic);
            first.setCanConflate(true);
            final DeltaMessage second = message(topic);
            second.setCanConflate(true);
            queue.offer(first);
            // The second message replaces the first, which leaves a placeholder ahead of it.
            queue.offerAndConflate(second);

            // peek must skip the placeholder and return the second message, the same one that poll
            // then removes.
            assertSame(second, queue.peek());
            assertSame(second, queue.poll());
        } finally {
            conflation.unsetTopicPolicy(topic);
            conflation.removePolicy("MailboxQueueTest");
        }
    }
}
