/*
 * Checks that NotConcurrentMessageQueue.remove with a TopicMessageSelector also reaches a message
 * offered at HIGH priority, returning a count of 1 and leaving the queue empty.
 */
package com.dortaria.diffusion.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.TopicMessageSelector;

import org.junit.jupiter.api.Test;

class NotConcurrentMessageQueueTest {

    @Test
    void selectorRemovesAHighPriorityMessage() throws Exception {
        final NotConcurrentMessageQueue queue = new NotConcurrentMessageQueue();
        queue.offer(new DeltaMessage("A", 10), MessagePriority.HIGH);

        assertEquals(1, queue.remove(new TopicMessageSelector("A")));
        assertTrue(queue.isEmpty());
    }
}
