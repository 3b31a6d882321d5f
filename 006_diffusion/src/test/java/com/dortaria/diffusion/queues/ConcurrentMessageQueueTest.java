/*
 * Checks that removing by topic selector also takes messages offered at HIGH priority, and that
 * remove returns the number removed.
 */
package com.dortaria.diffusion.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.TopicMessageSelector;

import org.junit.jupiter.api.Test;

class ConcurrentMessageQueueTest {

    @Test
    void selectorRemovesAHighPriorityMessage() throws Exception {
        final ConcurrentMessageQueue queue = new ConcurrentMessageQueue();
        queue.offer(new DeltaMessage("A", 10), MessagePriority.HIGH);

        // The selector matches topic A, so the single message is removed and the queue is left
        // empty.
        assertEquals(1, queue.remove(new TopicMessageSelector("A")));
        assertTrue(queue.isEmpty());
    }
}
