/*
 * Supplies the normal-priority tier of AbstractMessageQueue as a plain first-in-first-out queue,
 * so normal messages leave in arrival order, after any high-priority ones and before low ones.
 * Each hook maps onto one ArrayDeque, while the base class holds the other two tiers.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayDeque;
import java.util.Queue;

import net.jcip.annotations.NotThreadSafe;

/**
 * An outbound queue for messages.
 *
 */
@NotThreadSafe
public final class NonConflatingMessageQueue extends AbstractMessageQueue {

    /**
     * ArrayDeque rejects null elements, so putting a null message at normal priority throws
     * NullPointerException.
     */
    private final Queue<InternalMessage> queue = new ArrayDeque<>();

    @Override
    protected void normalQueueAdd(InternalMessage message) {
        queue.add(message);
    }

    @Override
    protected InternalMessage normalQueuePoll() {
        return queue.poll();
    }

    @Override
    protected InternalMessage normalQueuePeek() {
        return queue.peek();
    }

    @Override
    protected void normalQueueClear() {
        queue.clear();
    }

    @Override
    protected Pair<Integer, Long> normalQueueRemoveMessagesForTopic(String topicPath) {
        return removeMessagesForTopic(topicPath, queue);
    }

    @Override
    protected int normalQueueSize() {
        return queue.size();
    }

    @Override
    public String toString() {
        // Lists only the normal tier; queued high and low messages are not shown.
        return queue.toString();
    }

    @Override
    public boolean conflate(InternalMessage message, MessagePriority priority) {
        // Cannot conflate messages in this queue 
        throw new UnsupportedOperationException();
    }
}
