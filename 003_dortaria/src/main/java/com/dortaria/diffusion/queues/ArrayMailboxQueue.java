package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.conflation.MessageMatcher;
import com.dortaria.diffusion.api.conflation.MessageMerger;
import com.dortaria.diffusion.api.internal.config.ConflationPolicyConfigImpl;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageSelector;
import com.dortaria.diffusion.message.TopicMessageImpl;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link MailboxQ} interface using an array deque.
 * 
 */
public class ArrayMailboxQueue extends ArrayDequeExtended<Message> implements MailboxQ {

  /**
   * Only topic messages can conflate. Anything else is appended unconditionally and reported as a
   * plain addition.
   */
  private static final long serialVersionUID = 5450942971789546589L;
  private static final Logger LOG = LoggerFactory.getLogger(ArrayMailboxQueue.class);

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public boolean offerAndConflate(Message message) {
    if (!message.isTopicMessage()) {
      offer(message);
      return false;
    }

    // Look up the conflation policy for the topic
    String topicName = ((TopicMessage) message).getTopicName();
    ConflationPolicyConfigImpl policy = (ConflationPolicyConfigImpl) ConfigManager.getConfig().getConflation().getPolicyForTopic(topicName);
    // Topics without a conflation policy are appended unconditionally.
    if (policy == null) {
      offer(message);
      return false;
    }

    switch (policy.getMode()) {
    case APPEND:
      return appendConflate((TopicMessageImpl) message, policy);
    case REPLACE:
      return replaceConflate((TopicMessageImpl) message, policy);
    default:
      offer(message);
      if (LOG.isWarnEnabled()) {
        LOG.warn("Unexpected policy mode {}", policy.getMode());
      }
      return false;
    }
  }


  /**
   * Replace mode overwrites the newest conflatable, matching message for the same topic in place,
   * so it keeps its original position in the queue. Returns true only when an existing queued
   * message now stands for the new one.
   */
  private boolean replaceConflate(TopicMessageImpl newMessage, ConflationPolicyConfigImpl policy) {
    // Replace mode
    // Search newest to oldest for newMessage to replace
    // If there is none place newMessage in the queue

    // Matcher and merger shared for the search and any merging of conflation candidates
    MessageMatcher matcher = policy.getMatcher();
    MessageMerger merger = policy.getRuntimeMerger();

    // position must equal the index of the element the descending iterator returned last, so every
    // path that moves on has to decrement it. For example, with 5 messages the third element
    // visited is at index 2.
    int position = size() - 1;

    // Search from the back forwards, most likely candidate for early exit
    Iterator<Message> it = descendingIterator();
    while (it.hasNext()) {
      Message m = it.next();

      // Only topic messages for the same topic are conflation candidates
      if (!m.isTopicMessage() || !newMessage.topicMatches((TopicMessageImpl) m)) {
        position--;
        continue;
      }

      TopicMessageImpl currentMessage = (TopicMessageImpl) m;
      if (!currentMessage.canConflate()) {
        // Don't conflate over non-conflatable messages
        position--;
        continue;
      }

      if (matcher.matches(currentMessage, newMessage)) {
        // We have a conflate
        if (merger == null) {
          // In replace mode overwrite the old message with the new one
          set(newMessage, position);
          return true;
        }

        // Have a merger, lock the merged result so it cannot be modified afterwards
        TopicMessage messageMerged = null;
        try {
          messageMerged = merger.merge(currentMessage, newMessage);
          if (messageMerged != null) {
            ((MessageImpl) messageMerged).setLocked(true);
          }
        } catch (Throwable e) {
          // Catch everything incase the merger throws a runtime exception or error (like a class def error)
          // Request can still be handled without merge
          if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("QUEUES_CONFLATION_ERROR_IN_MERGER"), merger, e);
          }
        }

        // Also reached when the merger threw, so a failed merge falls back to a plain append
        // reported as no conflation.
        if (messageMerged == null) {
          // Request handled but no result, offer the new message
          offer(newMessage);
          return false;
        }

        // This is an identity check. The merger kept the queued message, now locked, so the queue
        // is left as it is.
        if (messageMerged == currentMessage) {
          // No modification after merger, skip updating the queue
          return true;
        }

        // Merged message is different to the old one, replace it
        set(messageMerged, position);
        return true;
      }
      position--;
    }

    // No conflation match, offer the new message
    offer(newMessage);
    return false;
  }


  /**
   * Append mode overwrites the matched message with the NULL_MESSAGE placeholder instead of
   * removing it, so the indexes of other elements stay valid. The new or merged message goes to
   * the back, behind everything queued before it.
   */
  private boolean appendConflate(TopicMessageImpl newMessage, ConflationPolicyConfigImpl policy) {
    // Append mode
    // The matched message is flagged as deleted in its position and the new or
    // merged message is appended to the back of the queue.

    // Matcher and merger shared for the search and any merging of conflation candidates
    MessageMatcher matcher = policy.getMatcher();
    MessageMerger merger = policy.getRuntimeMerger();

    // Uses the same index bookkeeping as replace mode.
    int position = size() - 1;

    Iterator<Message> it = descendingIterator();
    while (it.hasNext()) {
      Message m = it.next();

      // Only topic messages for the same topic are conflation candidates
      if (!m.isTopicMessage() || !newMessage.topicMatches((TopicMessageImpl) m)) {
        position--;
        continue;
      }

      TopicMessageImpl currentMessage = (TopicMessageImpl) m;
      if (!currentMessage.canConflate()) {
        // Don't conflate over non-conflatable messages
        position--;
        continue;
      }

      // Conflation candidate
      if (matcher.matches(currentMessage, newMessage)) {
        // We have a conflate
        if (merger == null) {
          // In append mode keep the old message but flag as deleted in the queue and add the new message to the back
          set(MappingMailboxQueue.NULL_MESSAGE, position);
          offer(newMessage);
          return true;
        }

        // Have a merger, lock the merged result so it cannot be modified afterwards
        TopicMessage messageMerged = null;
        try {
          messageMerged = merger.merge(currentMessage, newMessage);
          if (messageMerged != null) {
            ((MessageImpl) messageMerged).setLocked(true);
          }
        } catch (Throwable e) {
          // Catch everything incase the merger throws a runtime exception or error (like a class def error)
          // Request can still be handled without merge
          if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("QUEUES_CONFLATION_ERROR_IN_MERGER"), merger, e);
          }
        }

        if (messageMerged == null) {
          // Request handled but no result, offer the new message
          offer(newMessage);
          return false;
        }

        if (messageMerged == currentMessage) {
          // No modification after merger, skip updating the queue
          return true;
        }

        // Merged message is different to the old one, replace with null and re-queue the merged message
        set(MappingMailboxQueue.NULL_MESSAGE, position);
        offer(messageMerged);
        return true;
      }
      position--;
    }

    // No conflation match, offer the new message
    offer(newMessage);
    return false;
  }


  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public int remove(String topicName) {
    int removed = 0;

    // Find the messages, swap out for NullMessages so the queue order
    // is preserved
    int position = 0;
    // position counts every element visited, matching or not, so it stays equal to that element's
    // index.
    for (Message m : this) {
      if (m.isTopicMessage() && ((TopicMessage) m).isForTopic(topicName)) {
        set(MappingMailboxQueue.NULL_MESSAGE, position);
        removed++;
      }
      position++;
    }
    // Placeholders left between real messages are only discarded later, by poll.
    trimNulls();
    return removed;
  }


  /**
   * Stops as soon as an end holds anything other than the placeholder, so placeholders in the
   * middle stay.
   */
  private void trimNulls() {
    // Remove the null messages from the ends of the queue to keep
    // poll and peek calls responsive
    while (peekLast() == MappingMailboxQueue.NULL_MESSAGE) {
      pollLast();
    }

    while (peekFirst() == MappingMailboxQueue.NULL_MESSAGE) {
      pollFirst();
    }
  }


  /**
   * @return earliest non NULL_MESSAGE
   */
  @Override
  public Message poll() {
    Message m;
    // Placeholders are discarded here so callers never receive one. A null from an empty queue
    // also ends the loop.
    do {
      m = super.poll();
    } while (m == MappingMailboxQueue.NULL_MESSAGE);

    return m;
  }


  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public int remove(MessageSelector selector) {
    int removed = 0;

    // Find the messages, swap out for NullMessages so the queue order
    // is preserved
    int position = 0;

    for (Message m : this) {
      // Every element, placeholders included, is passed to the selector.
      if (selector.selects((MessageImpl) m)) {
        set(MappingMailboxQueue.NULL_MESSAGE, position);
        removed++;
      }
      position++;
    }

    trimNulls();

    return removed;
  }

}
