package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Queue;

import net.jcip.annotations.NotThreadSafe;

/**
 * Abstraction for a {@link MessageQueue} of {@link Message}s.
 */
@NotThreadSafe
public abstract class AbstractMessageQueue implements MessageQueue<Message> {

    /**
     * HIGH and requeued messages go here. It is a Deque so requeue can push to its front.
     * Subclasses hold the normal queue, and every other priority goes to the low-priority queue.
     */
    private final Deque<Message> expeditedQueue = new ArrayDeque<>();
    private final Queue<Message> lowPriorityQueue = new ArrayDeque<>();


    @Override
    public final void put(Message message, MessagePriority priority) {
        // Any priority other than NORMAL or HIGH, including null, lands in the low-priority queue.
        if (MessagePriority.NORMAL == priority) {
            normalQueueAdd(message);
        } else if (MessagePriority.HIGH == priority) {
            expeditedQueue.add(message);
        } else {
            lowPriorityQueue.add(message);
        }
    }

    @Override
    public final Message poll() {
        // Strict priority order: expedited, then normal, then low. A lower queue is served only
        // while every higher one is empty.
        Message expeditedMessage = expeditedQueue.poll();
        if (expeditedMessage != null) {
            return expeditedMessage;
        } else {
            Message normalMessage = normalQueuePoll();
            if (normalMessage != null) {
                return normalMessage;
            } else {
                Message lowPriorityMessage = lowPriorityQueue.poll();
                if (lowPriorityMessage != null) {
                    return lowPriorityMessage;
                }
            }
        }
        return null;
    }

    @Override
    public final Message peek() {
        Message expeditedMessage = expeditedQueue.peek();
        if (expeditedMessage != null) {
            return expeditedMessage;
        }
        Message normalMessage = normalQueuePeek();
        if (normalMessage != null) {
            return normalMessage;
        }
        return lowPriorityQueue.peek();
    }

    @Override
    public final void clear() {
        expeditedQueue.clear();
        normalQueueClear();
        lowPriorityQueue.clear();
    }

    @Override
    public final void requeue(Message message) {
        // Requeued messages go ahead of everything, including earlier HIGH messages, whatever
        // priority they were first put with.
        expeditedQueue.addFirst(message);
    }

    @Override
    public final int size() {
        return expeditedQueue.size() + normalQueueSize() + lowPriorityQueue.size();
    }

    @Override
    public final int removeMessagesForTopic(String topicPath) {
        // Counts removals from all three queues. Only topic messages whose topic name exactly
        // equals topicPath are removed.
        return
            normalQueueRemoveMessagesForTopic(topicPath) +
            removeMessagesForTopic(topicPath, expeditedQueue) +
            removeMessagesForTopic(topicPath, lowPriorityQueue);
    }

    /**
     * Remove messages for the given topic path from the given queue.
     *
     * @param topicPath a String denoting the topic path,
     * @param queue a {@link Queue} of {@link Message}
     * @return the number of messages removed.
     */
    static protected final <T extends Message> int removeMessagesForTopic(String topicPath, Queue<T> queue) {
        // Removing through the iterator changes the queue without breaking the iteration.
        // Non-topic messages are always kept, and topicPath must be non-null because equals is
        // called on it.
        int messagesRemoved = 0;
        Iterator<T> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            if (m.isTopicMessage() && topicPath.equals(((TopicMessage)m).getTopicName())) {
                iterator.remove();
                ++messagesRemoved;
            }
        }
        return messagesRemoved;
    }

    /**
     * @see MessageQueue#conflate(Object, MessagePriority)
     */
    @Override
    public final boolean conflate(Message message, MessagePriority priority) {
        // Conflation only looks at the normal queue. Messages in the expedited and low-priority
        // queues are never conflated here.
        return normalConflate(message, priority);
    }

    /**
     * Get the size of the normal priority queue.
     * Called by {@link #size()}
     */
    protected abstract int normalQueueSize();

    /**
     * Add to the normal priority queue.
     * Called by {@link #put(Message, MessagePriority)} to add messages of
     * {@link MessagePriority#NORMAL}.
     */
    protected abstract void normalQueueAdd(Message message);

    /**
     * Poll from the normal priority queue.
     * Called by {@link #poll()} to get messages from the normal priority queue.
     */
    protected abstract Message normalQueuePoll();

    /**
     * Peek the normal priority queue.
     * Called by {@link #peek()} to get messages from the normal priority queue.
     */
    protected abstract Message normalQueuePeek();

    /**
     * Clear the normal priority queue.
     * Called by {@link #clear()}.
     */
    protected abstract void normalQueueClear();

    /**
     * Remove messages for the topic from the normal priority queue.
     *
     * Called by {@link #removeMessagesForTopic(String)}.
     */
    protected abstract int normalQueueRemoveMessagesForTopic(String topicPath);

    /**
     * Conflate messages in the normal priority queue.
     * Called by {@link #conflate(Message, MessagePriority)}.
     */
    protected abstract boolean normalConflate(Message message, MessagePriority priority);
}
