package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageSelector;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of a Diffusion Message Queue
 *
 */
public final class ConcurrentMessageQueue implements MessageQueue {

    /*
     * MessageQueue implementation using concurrent data structures to allow for better concurrency.
     * Expedited messages are put into a LinkedList
     * Normal messages are placed into a ConcurrentLinkedQueue
     * Low priority messages also go in a ConcurrentLinkedQueue
     */
    private ConcurrentLinkedQueue<MessageImpl> theQueue;
    private LinkedList<MessageImpl> theExpeditedQueue;
    private ConcurrentLinkedQueue<MessageImpl> theLowPriorityQueue;

    private AtomicInteger theSize;

    /**
     * Creates an unbounded queue
     */
    public ConcurrentMessageQueue() {
        theQueue = new ConcurrentLinkedQueue<MessageImpl>();
        theExpeditedQueue = new LinkedList<MessageImpl>();
        theLowPriorityQueue = new ConcurrentLinkedQueue<MessageImpl>();
        theSize = new AtomicInteger();
    }

    /**
     * @see com.dortaria.diffusion.queues.MessageQueue#offer(MessageImpl,
     *      MessagePriority)
     */
    @Override
    public void offer(MessageImpl message, MessagePriority priority) {
        if(message.isAckRequired()) {
            offerExpedited(message);
        } else if(MessagePriority.NORMAL == priority) {
            theQueue.offer(message);
        } else if(MessagePriority.HIGH == priority) {
            offerExpedited(message);
        } else if(MessagePriority.LOW == priority) {
            theLowPriorityQueue.offer(message);
        }

        theSize.getAndIncrement();
    }

    /**
     * Appends a message to the tail of the expedited queue, which is polled before the normal and low
     * priority queues.
     */
    private void offerExpedited(MessageImpl message) {
        synchronized (theExpeditedQueue) {
            theExpeditedQueue.offer(message);
        }
    }

    /**
     * @see com.dortaria.diffusion.queues.MessageQueue#poll()
     */
    @Override
    public MessageImpl poll() {
        MessageImpl returnMessage;

        // check acked, high priority and requeued messages first
        synchronized (theExpeditedQueue) {
            returnMessage = theExpeditedQueue.poll();
        }

        if(returnMessage != null) {
            theSize.getAndDecrement();
            return returnMessage;
        }

        // normal priority
        returnMessage = theQueue.poll();

        if(returnMessage != null) {
            theSize.getAndDecrement();
            return returnMessage;
        }

        // low priority
        returnMessage = theLowPriorityQueue.poll();

        if(returnMessage != null) {
            theSize.getAndDecrement();
        }

        return returnMessage;
    }

    /**
     * @see com.dortaria.diffusion.queues.MessageQueue#peek()
     */
    @Override
    public MessageImpl peek() {
        MessageImpl returnMessage;

        synchronized (theExpeditedQueue) {
            returnMessage = theExpeditedQueue.peek();
        }

        if(returnMessage == null) {
            returnMessage = theQueue.peek();
            if(returnMessage == null) {
                returnMessage = theLowPriorityQueue.peek();
            }
        }
        return returnMessage;
    }

    /**
     * @see com.dortaria.diffusion.queues.MessageQueue#clear()
     */
    @Override
    public void clear() {
        synchronized (theExpeditedQueue) {
            theExpeditedQueue.clear();
        }
        theQueue.clear();
        theLowPriorityQueue.clear();

        theSize.set(0);
    }

    /**
     * @see com.dortaria.diffusion.queues.MessageQueue#remove(MessageSelector)
     */
    @Override
    public int remove(MessageSelector selector) {
        int messagesRemoved = 0;

        Iterator<MessageImpl> iterator = theQueue.iterator();

        while(iterator.hasNext()) {
            MessageImpl message = iterator.next();
            if(selector.selects(message)) {
                iterator.remove();
                theSize.getAndDecrement();
                messagesRemoved++;
            }
        }

        iterator = theLowPriorityQueue.iterator();

        while(iterator.hasNext()) {
            MessageImpl message = iterator.next();
            if(selector.selects(message)) {
                iterator.remove();
                theSize.getAndDecrement();
                messagesRemoved++;
            }
        }

        synchronized (theExpeditedQueue) {
            iterator = theExpeditedQueue.iterator();

            while(iterator.hasNext()) {
                MessageImpl message = iterator.next();
                if(selector.selects(message)) {
                    iterator.remove();
                    theSize.getAndDecrement();
                    messagesRemoved++;
                }
            }
        }

        return messagesRemoved;
    }

    /**
     * @see com.dortaria.diffusion.queues.MessageQueue#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return theSize.get() == 0;
    }

    /**
     * A well matched call to poll, requeue puts a message at the head of the expedited queue, so that
     * the next call to poll retrieves the same message (in the event of a throttling signal that causes
     * the queue to re-peek the queue item).
     */
    @Override
    public void requeue(MessageImpl message) {
        synchronized (theExpeditedQueue) {
            theExpeditedQueue.addFirst(message);
        }
        theSize.getAndIncrement();
    }

    @Override
    public int size() {
        return theSize.intValue();
    }

    @Override
    public String getQueueTypeName() {
        return "ConcurrentMessageQueue";
    }

    @Override
    public boolean conflate(MessageImpl message, MessagePriority priority) {
        if(MessagePriority.NORMAL == priority && theQueue.remove(message)) {
            //there is no constant-time way of removing an object from ConcurrentLinkedQueue, but enqueuing
            //the object again needs to be constant-time & then potentially one poll to conflate back. 
            theQueue.offer(message);
            return true;
        } else {
            offer(message, priority);
            return false;
        }

    }
}
