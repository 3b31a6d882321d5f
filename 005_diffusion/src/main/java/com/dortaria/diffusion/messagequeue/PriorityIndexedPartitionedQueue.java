/*
 * Serves messages from a partitioned ring queue in priority order: high-priority messages first,
 * then in-order or normal messages, and low-priority messages last. The cursors highHead and
 * nonLowHead only mark where a scan may resume. Each scan rechecks what it finds there and moves
 * the cursor forward. A cursor is reset to -1 when a scan finds nothing, and postClear resets
 * both. An in-order service request message is a barrier: when a scan reaches one, it stops and
 * the base queue's own peek or poll result is used.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.HighPriorityServiceRequestMessage;
import com.dortaria.diffusion.message.InOrderServiceRequestMessage;
import com.dortaria.diffusion.message.LowPriorityServiceRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class PriorityIndexedPartitionedQueue extends IndexedPartitionedQueue<Message> {

    /**
     * POTENTIAL index of the first high priority message.
     * <p>
     * (-1:none) - Set when such a message is added or found on {@link #peek}
     */
    private int highHead = -1;

    /**
     * POTENTIAL index of the first message that is not low priority, or -1 if not tracked.
     */
    private int nonLowHead = -1;

    PriorityIndexedPartitionedQueue(int numElements) {
        super(ConflatingMessageQueueFactory::topicClassifier, numElements);
    }

    @Override
    protected void doAdd(Message message) {
        super.doAdd(message);
        // A cursor is set only if it is unset, because a scan from an earlier cursor also reaches
        // newer messages. Adding a low-priority message arms nonLowHead so that later peeks skip
        // low messages.
        if (highHead == -1 && isHighPriority(message)) {
            highHead = head();
        }
        else if (nonLowHead == -1 && isLowPriority(message)) {
            nonLowHead = head();
        }
    }

    @Override
    public Message peek() {
        if (highHead >= 0) {
            return peekHigh();
        }
        return peekNoHighFound();
    }

    private Message peekHigh() {
        final int tail = tail();
        // The scan stops at the first high message, or at an in-order message, which high messages
        // may not overtake. The cursor is saved at that slot so the next poll starts there.
        for (int hh = highHead; hh != tail; hh = mask(hh + 1)) {
            final Message result = getAtCursor(hh);
            if (isHighPriority(result)) {
                highHead = hh;
                return result;
            }
            if (isInOrderPriority(result)) {
                highHead = hh;
                return peekNoHighFound();
            }
        }
        // No high or in-order message is left, so the high scan is switched off until another high
        // message is added.
        highHead = -1;
        return peekNoHighFound();
    }

    private Message peekNoHighFound() {
        if (nonLowHead >= 0) {
            return peekMaybeLow();
        }
        return super.peek();
    }

    private Message peekMaybeLow() {
        int tail = tail();
        for (int nlh = nonLowHead; nlh != tail; nlh = mask(nlh + 1)) {
            final Message result = getAtCursor(nlh);
            // Null slots are skipped.
            if (result != null && !isLowPriority(result)) {
                nonLowHead = nlh;
                // An in-order message keeps its place, so the base head is returned instead of it.
                if (isInOrderPriority(result)) {
                    return super.peek();
                }
                return result;
            }
        }
        Message firstLow = super.peek();
        // Only low messages remain, so the cursor moves to the current tail to scan only newer
        // messages. It becomes -1 when the queue is empty.
        nonLowHead = firstLow != null ? tail : -1;
        return firstLow;
    }

    @Override
    public Message poll() {
        if (highHead >= 0) {
            return pollHigh();
        }
        return pollNoHigh();
    }

    private Message pollNoHigh() {
        if (nonLowHead >= 0) {
            return pollMaybeLow();
        }
        return super.poll();
    }

    private Message pollHigh() {
        final Message result = getAtCursor(highHead);
        // This depends on a preceding peek having left highHead on a high or in-order message.
        if (isHighPriority(result)) {
            removeAtCursor(highHead);
            highHead = mask(highHead + 1);
            return result;
        }
        assert isInOrderPriority(result) : result;
        return pollNoHigh();
    }

    private Message pollMaybeLow() {
        if (nonLowHead == tail()) {
            //no more non-Low - fall back to default
            return super.poll();
        }
        Message inOrderOrDefault = getAtCursor(nonLowHead);
        // An in-order message is taken here only when it is at the head. Otherwise the message at
        // the base head comes first.
        if (isInOrderPriority(inOrderOrDefault) && nonLowHead != head()) {
            return super.poll();
        }
        removeAtCursor(nonLowHead);
        nonLowHead = mask(nonLowHead + 1);
        return inOrderOrDefault;
    }

    @Override
    protected void postClear() {
        super.postClear();
        highHead = -1;
        nonLowHead = -1;
    }

    private static boolean isHighPriority(Message message) {
        //message-priority is a comparison of interface types
        return message instanceof TopicMessage.HighPriorityTopicMessage
            || message instanceof HighPriorityServiceRequestMessage;
    }

    private static boolean isLowPriority(Message message) {
        return message instanceof TopicMessage.LowPriorityTopicMessage
            || message instanceof LowPriorityServiceRequestMessage;
    }

    private static boolean isInOrderPriority(Message message) {
        return message instanceof InOrderServiceRequestMessage;
    }

}
