package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageSelector;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A non thread-safe implementation of {@link MessageQueue}.
 *
 */
public class NotConcurrentMessageQueue implements MessageQueue {

  /** Deque for messages with a priority of {@link MessagePriority#HIGH} */
  private Deque<MessageImpl> theExpeditedQueue;

  /** Deque for messages with a priority of {@link MessagePriority#NORMAL} */
  private MailboxQueue theNormalQueue;

  /** Deque for messages with a priority of {@link MessagePriority#LOW} */
  private Deque<MessageImpl> theLowPriorityQueue;

  /** The number of messages in this queue */
  private int theSize = 0;

  /**
   * Constructor.
   */
  public NotConcurrentMessageQueue() {
    theExpeditedQueue = new ArrayDeque<>();
    theNormalQueue = new MailboxQueue();
    theLowPriorityQueue = new ArrayDeque<>();
  }

  /**
   * Offer a message to this queue.
   *
   * @param message to offer
   * @param priority Priority of the message
   */
  @Override
  public void offer(MessageImpl message, MessagePriority priority) {
    // Expedite messages that require ack or are HIGH priority
    if (message.isAckRequired() || MessagePriority.HIGH == priority) {
      // A message that needs an ack is expedited whatever its priority, so even a LOW message with
      // an ack jumps ahead of NORMAL traffic.
      theExpeditedQueue.offer(message);
    } else if (MessagePriority.NORMAL == priority) {
      theNormalQueue.offer(message);
    } else if (MessagePriority.LOW == priority) {
      theLowPriorityQueue.offer(message);
    }
    // theSize is kept in step with the three deques so that size() and isEmpty() need not sum
    // them.
    theSize++;
  }

  /**
   * Poll for the next message on the queue.
   *
   * @return Next element of the queue.
   */
  @Override
  public MessageImpl poll() {
    // Strict priority order: normal messages wait until the expedited deque is empty, and low
    // messages wait until both others are empty.
    MessageImpl returnMessage = theExpeditedQueue.poll();
    if (returnMessage == null) {
      returnMessage = (MessageImpl) theNormalQueue.poll();
      if (returnMessage == null) {
        returnMessage = theLowPriorityQueue.poll();
      }
    }

    // A null from all three deques means nothing was taken, so the count is left unchanged.
    if (returnMessage != null) {
      theSize--;
    }

    return returnMessage;
  }

  /**
   * Inspect next element of this queue.
   *
   * @return the next element of this queue, if any, otherwise null.
   */
  @Override
  public MessageImpl peek() {
    MessageImpl returnMessage = theExpeditedQueue.peek();
    if (returnMessage == null) {
      returnMessage = (MessageImpl) theNormalQueue.peek();
      if (returnMessage == null) {
        returnMessage = theLowPriorityQueue.peek();
      }
    }
    return returnMessage;
  }

  /**
   * Remove all elements from this queue.
   */
  @Override
  public void clear() {
    theExpeditedQueue.clear();
    theNormalQueue.clear();
    theLowPriorityQueue.clear();
    theSize = 0;
  }

  /**
   * Remove elements from this queue, based on a selector.
   *
   * @param selector filter to determine which messages will be removed.
   * @return the number of messages removed
   */
  @Override
  public int remove(MessageSelector selector) {

    int messagesRemoved = 0;

    // First remove from the normal priority queue
    messagesRemoved = theNormalQueue.remove(selector);
    // MailboxQueue reports its own removal count, which must be taken off theSize here.
    theSize -= messagesRemoved;

    // Now remove them from the low priority queue, iterating over it
    Iterator<MessageImpl> iterator = theLowPriorityQueue.iterator();
    while (iterator.hasNext()) {
      MessageImpl message = iterator.next();
      if (selector.selects(message)) {
        iterator.remove();
        theSize--;
        messagesRemoved++;
      }
    }

    // And from the expedited queue
    iterator = theExpeditedQueue.iterator();
    while (iterator.hasNext()) {
      MessageImpl message = iterator.next();
      if (selector.selects(message)) {
        iterator.remove();
        theSize--;
        messagesRemoved++;
      }
    }
    return messagesRemoved;
  }

  @Override
  public boolean isEmpty() {
    return theSize == 0;
  }

  /**
   * Put a message, typically one that has failed to be sent, back on the front
   * of the expedited queue.
   *
   * @param message The message to requeue
   */
  @Override
  public void requeue(MessageImpl message) {
    // addFirst makes a requeued message the very next one polled, ahead of messages already
    // expedited.
    theExpeditedQueue.addFirst(message);
    theSize++;
  }

  @Override
  public int size() {
    return theSize;
  }

  /**
   * @return the name of this queue type
   */
  @Override
  public String getQueueTypeName() {
    return "NotConcurrentMessageQueue";
  }

  /**
   * @param message The message to offer to the queue
   * @param priority Priority of the message
   * @return true, if a message was conflated (a new message was not added to
   *   the queue)
   *   If a new message is added to the queue but isn't at the head of the
   *   queue, false is returned.
   */
  @Override
  public boolean conflate(MessageImpl message, MessagePriority priority) {
    // Only the normal deque can conflate. Other priorities are offered in the usual way and never
    // conflated.
    if (priority.equals(MessagePriority.NORMAL)) {
      if (theNormalQueue.offerAndConflate(message)) {
        return true;
      }
      // Not able to conflate
      theSize++;
      return false;
    }
    // Not normal priority
    offer(message, priority);
    return false;
  }
}
