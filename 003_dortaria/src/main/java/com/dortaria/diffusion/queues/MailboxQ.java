package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.message.MessageSelector;

/**
 * The subset of queue operations used internally to hold messages.
 * 
 */
public interface MailboxQ {

  /**
   * Adds a message to this queue with no attempt to conflate the message with
   * any existing messages.
   * 
   * @param message message to add
   * @return true if the message was added, false otherwise
   */
  boolean offer(Message message);

  /**
   * Adds a message to this queue with an attempt to conflate the message with
   * existing messages.
   * 
   * @param message message to add
   * @return true if the message was a conflation, false if it was just an
   *         addition
   */
  boolean offerAndConflate(Message message);

  /**
   * Removes and returns the first message in this queue, or null if it is empty.
   * 
   * @return earliest message in this queue
   */
  Message poll();

  /**
   * Returns the first message in this queue, or null if it is empty.
   * 
   * @return earliest message in this queue
   */
  Message peek();

  /**
   * Check if this queue is empty or not.
   * 
   * @return true if this queue is empty, false otherwise
   */
  boolean isEmpty();

  /**
   * Remove all messages in this queue and clear any state maintained internally.
   */
  void clear();

  /**
   * Remove any messages from the queue that are for the given topic.
   * 
   * @param topicName name of topic to remove messages for
   * @return number of messages removed
   */
  int remove(String topicName);

  /**
   * Remove any messages from the queue that the selector selects.
   * 
   * @param selector selects the messages to remove
   * @return the number removed
   */
  int remove(MessageSelector selector);

}
