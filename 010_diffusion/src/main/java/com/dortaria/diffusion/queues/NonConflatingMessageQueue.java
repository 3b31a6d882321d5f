/*
 * Supplies the normal-priority tier of AbstractMessageQueue as a plain FIFO, which the base class
 * checks after its high-priority queue and before its low-priority one. Conflation is unsupported:
 * the base conflate delegates to normalConflate, which throws.
 */
package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;

import java.util.ArrayDeque;
import java.util.Queue;

import net.jcip.annotations.NotThreadSafe;

/**
 * A message queue that does not conflate and only queues Message objects.
 */
@NotThreadSafe
public final class NonConflatingMessageQueue extends AbstractMessageQueue {
    private final Queue<Message> normalQueue = new ArrayDeque<>();


    @Override
    protected void normalQueueAdd(Message message) {
        normalQueue.add(message);
    }

    @Override
    protected Message normalQueuePoll() {
        // Returns null when empty, which lets the base poll fall through to the low-priority
        // queue.
        return normalQueue.poll();
    }

    @Override
    protected Message normalQueuePeek() {
        return normalQueue.peek();
    }

    @Override
    protected void normalQueueClear() {
        normalQueue.clear();
    }

    @Override
    protected int normalQueueRemoveMessagesForTopic(String topicPath) {
        return removeMessagesForTopic(topicPath, normalQueue);
    }

    @Override
    protected int normalQueueSize() {
        return normalQueue.size();
    }

    @Override
    public String toString() {
        // Lists only normal-priority messages; high and low ones held by the base class are left
        // out.
        return normalQueue.toString();
    }

    @Override
    protected boolean normalConflate(Message message, MessagePriority priority) {
        // OutboundMessageQueueImpl.queue calls conflate only when its configuration enables
        // conflation.
        throw new UnsupportedOperationException();
    }
}
