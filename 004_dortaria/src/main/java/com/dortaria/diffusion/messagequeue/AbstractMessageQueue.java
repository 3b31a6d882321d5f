package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.api.message.InternalTopicMessage;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Queue;

import net.jcip.annotations.NotThreadSafe;

/**
 * An outbound queue for messages.
 *
 */
@NotThreadSafe
public abstract class AbstractMessageQueue implements MessageQueue<InternalMessage> {

    /**
     * The HIGH and LOW tiers are plain FIFO deques held here, while the NORMAL tier is left to the
     * subclass. ArrayDeque rejects null elements, so null messages cannot go into these tiers.
     */
    private final Deque<InternalMessage>  expeditedQueue = new ArrayDeque<>(8);
    private final Queue<InternalMessage> lowPriorityQueue = new ArrayDeque<>(8);

    /**
     * Put a message in the queue.
     *
     * @param message the message to queue
     * @param priority the message priority - queuing at high priority implies
     * jumping the queue
     */
     @Override
    public final void put(InternalMessage message, MessagePriority priority) {
         // Any priority other than HIGH or NORMAL, including null, goes to the low tier.
         if (MessagePriority.HIGH == priority) {
             expeditedQueue.add(message);
         } else if (MessagePriority.NORMAL == priority) {
             normalQueueAdd(message);
         } else {
             lowPriorityQueue.add(message);
         }
    }

    /**
     * Tiers are drained strictly high, then normal, then low, so a lower tier is served only when
     * every higher tier is empty. null means all three are empty.
     */
    @Override
    public final InternalMessage poll() {
        // Look for messages in urgent queue first
        InternalMessage message = expeditedQueue.poll();
        if (message != null) {
            return message;
        }

        // Look for messages in normal-priority queue
        message = normalQueuePoll();
        if (message != null) {
            return message;
        }

        // Look for messages in low queue last
        message = lowPriorityQueue.poll();
        if (message != null) {
            return message;
        }

        // No messages to send
        return null;
    }

    /**
     * Uses the same tier order as poll, so it returns what the next poll would remove as long as
     * the subclass peek and poll agree.
     */
    @Override
    public final InternalMessage peek() {
        // Look for messages in urgent queue first
        InternalMessage message = expeditedQueue.peek();
        if (message != null) {
            return message;
        }

        // Look for messages in normal-priority queue
        message = normalQueuePeek();
        if (message != null) {
            return message;
        }

        // Look for messages in low queue last
        message = lowPriorityQueue.peek();
        if (message != null) {
            return message;
        }

        // No messages to send
        return null;
    }

    @Override
    public final void clear() {
        expeditedQueue.clear();
        normalQueueClear();
        lowPriorityQueue.clear();
    }

    @Override
    public final void requeue(InternalMessage message) {
        // addFirst places the message ahead even of already queued HIGH messages, making it the
        // very next one polled. Repeated requeues come out last-in first-out.
        expeditedQueue.addFirst(message);
    }

    /**
     * @return the number of messages in the queue
     */
    @Override
    public final int size() {
        return expeditedQueue.size() + normalQueueSize() + lowPriorityQueue.size();
    }

     /**
      * Removes all messages for a topic.
      *
      * @param topicPath the topic path
      * @return the messages removed (count) and the reported size (bytes)
      */
    @Override
    public final Pair<Integer, Long> removeMessagesForTopic(String topicPath) {
        // Counts and byte sizes from all three tiers are summed. For example, 2 messages of 100
        // bytes in normal and 1 of 50 in low give (3, 250).
        Pair<Integer, Long> normal = normalQueueRemoveMessagesForTopic(topicPath);
        Pair<Integer, Long> high = removeMessagesForTopic(topicPath, expeditedQueue);
        Pair<Integer, Long> low = removeMessagesForTopic(topicPath, lowPriorityQueue);
        return Pair.of(
            normal.getFirst() + high.getFirst() + low.getFirst(),
            normal.getSecond() + high.getSecond() + low.getSecond());
    }


     /**
      * Removes all messages for a topic.
      *
      * @param topicPath the topic path
      * @param queue the queue
      * @return the messages removed (count) and the reported size (bytes)
      */
    protected static final <T extends InternalMessage> Pair<Integer, Long> removeMessagesForTopic(
        String topicPath, Queue<T> queue) {
        int result = 0;
        long reportedSize = 0L;
        for (Iterator<T> iterator = queue.iterator(); iterator.hasNext(); ) {
            T message = iterator.next();
            // Non-topic messages are never removed, and a topic message matches only on exact path
            // equality.
            if (TopicMessageImpl.isInternalTopicMessage(message)
                && topicPath.equals(((InternalTopicMessage) message).getTopicPath())) {
                // Message is for removed topic, so remove from the queue
                iterator.remove();
                result++;
                reportedSize += message.reportedSize();
            }
        }
        return Pair.of(result, reportedSize);
    }


    @Override
    public void createSummary(StringBuilder sb) {
        sb.append(" high=")
        .append(expeditedQueue.size())
        .append(" normal=")
        .append(normalQueueSize())
        .append(" low=")
        .append(lowPriorityQueue.size());
    }


    /**
     * @return the number of messages in the queue
     */
    protected abstract int normalQueueSize();

    /**
     * Put a message in the queue.
     *
     * @param message the message to queue
     */
    protected abstract void normalQueueAdd(InternalMessage message);

    /**
     * Extract a message from the queue.
     *
     * @return the message or <code>null</code> if the queue is empty
     */
    protected abstract InternalMessage normalQueuePoll();

    /**
     * @return The first message in the queue without removing it or <code>null</code> if the queue is empty
     */
    protected abstract InternalMessage normalQueuePeek();

    /**
     * Empty this queue.
     */
    protected abstract void normalQueueClear();


     /**
      * Removes all messages for a topic.
      *
      * @param topicPath the topic path
      * @return the messages removed (count) and the reported size (bytes)
      */
    protected abstract Pair<Integer, Long> normalQueueRemoveMessagesForTopic(String topicPath);
}
