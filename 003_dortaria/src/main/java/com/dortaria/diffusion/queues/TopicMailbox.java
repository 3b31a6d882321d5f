package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.internal.config.ConflationPolicyConfigImpl;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageSelector;
import com.dortaria.diffusion.message.TopicMessageImpl;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an ordered collection of {@link Message messages} for a single topic. This class is not thread safe.
 *
 */
final class TopicMailbox {

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TopicMailbox.class);

  /** Topic name. */
  private String topicName;

  /** Delegate message queue. */
  private final ArrayDequeExtended<Message> messageQueue;

  /**
   * Constructor.
   *
   * @param topicName the fully qualified topic name this mailbox is delivering to.
   */
  TopicMailbox(String topicName) {
    messageQueue = new ArrayDequeExtended<Message>();
    this.topicName = topicName;
  }

  /**
   * Return the {@link String topic path} of this mailbox.
   *
   * @return the {@link String topic path}.
   */
  String getName() {
    return topicName;
  }

  /**
   * Return whether or not this {@link TopicMailbox} is empty.
   *
   * @return <code>true</code> iff this mailbox is empty.
   */
  boolean isEmpty() {
    return messageQueue.isEmpty();
  }

  /**
   * Appends the specified message to the end of this queue, will not conflate.
   *
   * @param message the {@link Message message} to append.
   */
  void addMessage(Message message) {
    messageQueue.add(message);
  }

  /**
   * Re-inserts a message this mailbox at the head of the queue. This method is used to "replace" a message that has already been read and
   * for whatever reason could not be sent, let's put it back in the same position to ensure ordering and to have the chance of it being
   * sent next time around.
   *
   * @param message the message to be re-queued.
   */
  void requeueMessage(Message message) {
    messageQueue.addFirst(message);
  }

  /**
   * Appends the specified message to the end of the message queue for this subscriber. The new message can be conflated with one or more
   * equivalent messages already in the queue. If conflation occurs, the old messages are replaced by a conflated message.
   *
   * @param newMessage the message to append.
   * @param policy the conflation policy used.
   * @return the conflation outcome
   * <ul>
   * <li> <code>0</code> : message not conflated,
   * <li> <code>1</code> : the matching message was replaced by a null message and the new or merged message appended,
   * <li> <code>2</code> : the new message was merged into the existing message.
   * </ul>
   */
  int appendConflate(TopicMessage newMessage, ConflationPolicyConfigImpl policy) {
    final MessageMatcher matcher = policy.getMatcher();
    final MessageMerger merger = policy.getRuntimeMerger();

    // The tail is removed first so it can be matched before older messages and re-added after any
    // in-place write. The mailbox must not be empty here, or pollLast returns null and the
    // canConflate call throws NullPointerException.
    TopicMessageImpl lastMessage = (TopicMessageImpl) messageQueue.pollLast();
    if (lastMessage.canConflate() && matcher.matches(lastMessage, newMessage)) {
      return appendConflateImpl(lastMessage, newMessage, null, merger, 0);
    }

    // Position counts back from the polled tail, which is position 0. For [A, B, C] with C polled,
    // B is position 1 at index 2 - 1 = 1, and A is position 2 at index 0.
    int itCounter = 1;
    final Iterator<Message> it = messageQueue.descendingIterator();
    while (it.hasNext()) {
      final TopicMessageImpl currentMessage = (TopicMessageImpl) it.next();
      if (currentMessage.canConflate() && matcher.matches(currentMessage, newMessage)) {
        return appendConflateImpl(currentMessage, newMessage, lastMessage, merger, itCounter);
      }
      itCounter++;
    }
    // With no match, the tail is restored and the new message is appended unchanged.
    addMessage(lastMessage);
    addMessage(newMessage);
    return 0;
  }

  /**
   * Position 0 means the match is the polled tail, so lastMessage is null and the match is not in
   * the deque. Otherwise the match's slot is at size() - position, and lastMessage must be
   * re-added after it.
   */
  private int appendConflateImpl(TopicMessage currentMessage, TopicMessage newMessage, TopicMessage lastMessage, MessageMerger merger,
    int position) {
    if (merger == null) {
      if (position == 0) {
        // The polled tail becomes a NULL_MESSAGE placeholder and the new message follows it.
        addMessage(MailboxQueue.NULL_MESSAGE);
        addMessage(newMessage);
      } else {
        // currentMessage is replaced by null message
        messageQueue.set(MailboxQueue.NULL_MESSAGE, messageQueue.size() - position);
        addMessage(lastMessage);
        addMessage(newMessage);
      }
      return 1;
    }
    TopicMessage messageMerged = null;
    // Any Throwable from the merger is logged and treated like a null result, which falls back to
    // a plain append.
    try {
      messageMerged = merger.merge(currentMessage, newMessage);
    } catch (Throwable e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_CONFLATION_ERROR_IN_MERGER"), merger, e);
      }
    }

    // Nothing was merged, so the polled message is put back (the match itself at position 0,
    // otherwise the tail) before the new message.
    if (messageMerged == null) {
      if (position == 0) {
        addMessage(currentMessage);
        addMessage(newMessage);
      } else {
        addMessage(lastMessage);
        addMessage(newMessage);
      }
      return 0;
    }

    ((MessageImpl) messageMerged).setLocked(true);
    // A merger that returns the existing instance has merged into it, and the return value is 2.
    // At position 0 that instance is re-added at the tail.
    if (messageMerged == currentMessage) {
      if (position == 0) {
        addMessage(currentMessage);
      } else {
        addMessage(lastMessage);
      }
      return 2;
    }

    // The old slot keeps a NULL_MESSAGE placeholder and the merged message goes to the tail. This
    // differs from replaceConflate, which writes into the old slot.
    if (position == 0) {
      addMessage(MailboxQueue.NULL_MESSAGE);
      addMessage(messageMerged);
    } else {
      // currentMessage is replaced by null message
      messageQueue.set(MailboxQueue.NULL_MESSAGE, messageQueue.size() - position);
      addMessage(lastMessage);
      addMessage(messageMerged);
    }
    return 1;
  }

  /**
   * Appends the specified message to the end of the message queue for this subscriber. The new message can be conflated with one or more
   * equivalent messages already in the queue. If conflation occurs, the matching message is replaced in place by the new or merged
   * message.
   *
   * @param newMessage the message to append.
   * @param policy the conflation policy used.
   * @return <code>true</code> if the message was conflated, <code>false</code> if it was appended.
   */
  boolean replaceConflate(TopicMessage newMessage, ConflationPolicyConfigImpl policy) {
    final MessageMatcher matcher = policy.getMatcher();
    final MessageMerger merger = policy.getRuntimeMerger();

    // The tail is removed first, as in appendConflate. The mailbox must not be empty here.
    TopicMessageImpl lastMessage = (TopicMessageImpl) messageQueue.pollLast();
    if (lastMessage.canConflate() && matcher.matches(lastMessage, newMessage)) {
      return replaceConflateImpl(lastMessage, newMessage, null, merger, 0);
    }

    int itCounter = 1;
    final Iterator<Message> it = messageQueue.descendingIterator();
    while (it.hasNext()) {
      final TopicMessageImpl currentMessage = (TopicMessageImpl) it.next();
      if (currentMessage.canConflate() && matcher.matches(currentMessage, newMessage)) {
        return replaceConflateImpl(currentMessage, newMessage, lastMessage, merger, itCounter);
      }
      itCounter++;
    }
    addMessage(lastMessage);
    addMessage(newMessage);
    return false;
  }

  private boolean replaceConflateImpl(TopicMessage currentMessage, TopicMessage newMessage, TopicMessage lastMessage, MessageMerger merger,
    int position) {
    // With no merger, the new message takes the matched message's position rather than going to
    // the tail.
    if (merger == null) {
      // currentMessage is replaced by newMessage
      if (position == 0) {
        addMessage(newMessage);
      } else {
        // The slot index follows the appendConflate example: position 1 with 2 remaining messages
        // gives index 1.
        messageQueue.set(newMessage, messageQueue.size() - position);
        addMessage(lastMessage);
      }
      return true;
    }
    TopicMessage messageMerged = null;
    try {
      messageMerged = merger.merge(currentMessage, newMessage);
    } catch (Throwable e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("QUEUES_CONFLATION_ERROR_IN_MERGER"), merger, e);
      }
    }

    // The merged message occupies the matched slot, and the tail is restored after it.
    if (messageMerged != null) {
      if (position == 0) {
        addMessage(messageMerged);
      } else {
        // currentMessage is replaced by messageMerged
        messageQueue.set(messageMerged, messageQueue.size() - position);
        addMessage(lastMessage);
      }
      return true;
    }

    // A null result or a merger failure ends in a plain append, and the return value is false.
    if (position == 0) {
      addMessage(currentMessage);
      addMessage(newMessage);
    } else {
      addMessage(lastMessage);
      addMessage(newMessage);
    }
    return false;
  }

  /**
   * Retrieves and removes the head of the message queue.
   *
   * @return the head of the message queue, or <code>null</code> if the queue is empty.
   */
  Message pollMessage() {
    return messageQueue.poll();
  }

  /**
   * Retrieves, but does not remove, the head of the queue of messages.
   *
   * @return the head of the queue of messages.
   */
  Message peekMessage() {
    return messageQueue.peek();
  }

  /**
   * Returns the number of messages currently in this mailbox.
   *
   * @return the queue size
   */
  int size() {
    return messageQueue.size();
  }

  /**
   * Clear the queue.
   */
  void clear() {
    messageQueue.clear();
  }

  /**
   * Remove messages that match a selector.
   *
   * @param selector selector to be applied on each message.
   * @return the number of messages removed
   */
  int remove(MessageSelector selector) {
    // Each message is polled from the head and either dropped or re-added at the tail. The loop
    // runs exactly the original size, so survivors keep their order. Entries that are not
    // MessageImpl are always kept.
    int removed = 0;
    int size = size();
    for (int i = 0; i < size; i++) {
      Message messageQueued = pollMessage();
      if (messageQueued instanceof MessageImpl && selector.selects((MessageImpl) messageQueued)) {
        removed++;
      } else {
        addMessage(messageQueued);
      }
    }
    return removed;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * Set the new topic name.
   *
   * @param topicName new topic name
   */
  void setTopicName(String topicName) {
    this.topicName = topicName;
  }

}
