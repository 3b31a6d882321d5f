package com.dortaria.diffusion.queues;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.procedures.ObjectObjectProcedure;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.internal.config.ConflationPolicyConfigImpl;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.MessageSelector;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link MailboxQ} interface using a hashmap lookup of topic mailboxes and a root deque
 * to track the sequential order of the messages added to the queue.
 * 
 */
public final class MappingMailboxQueue implements MailboxQ {

  /**
   * Pool of emptied mailboxes, kept per thread and reused by getTopicMailbox. A mailbox released
   * on one thread is only reused on that same thread.
   */
  private static final ThreadLocal<Deque<TopicMailbox>> EMPTY_MAILBOX_POOL = new ThreadLocal<Deque<TopicMailbox>>() {
    @Override
    protected Deque<TopicMailbox> initialValue() {
      return new ArrayDeque<TopicMailbox>();
    }
  };

  private static final Logger LOG = LoggerFactory.getLogger(MappingMailboxQueue.class);
  /**
   * Mailbox key shared by all non-topic messages, so they keep their order relative to each other.
   * It is also the topic of NULL_MESSAGE.
   */
  private static final String NO_TOPICMESSAGE = "/";

  /**
   * Placeholder for a conflated-away message, the one that {@link TopicMailbox} inserts. It is recognised only by
   * identity.
   */
  static final TopicMessage NULL_MESSAGE = MailboxQueue.NULL_MESSAGE;

  /**
   * One instance is reused for every remove(MessageSelector) call, with selector and removed reset
   * before each forEach, so calls must not overlap. An emptied mailbox is pooled and all of its
   * order entries are dropped.
   */
  private final class RemoveForEach implements ObjectObjectProcedure<String, TopicMailbox> {

    MessageSelector selector;
    int removed = 0;
    final Deque<String> emptied = new ArrayDeque<String>();

    RemoveForEach() {
      super();
    }

    @Override
    public void apply(String name, TopicMailbox topicMailbox) {
      if (topicMailbox != null) {
        int count = topicMailbox.remove(selector);
        removed += count;
        if (topicMailbox.isEmpty()) {
          topicMailbox.clear();
          assert !getTheEmptyMailboxes().contains(topicMailbox);
          getTheEmptyMailboxes().offer(topicMailbox);
          emptied.add(name);
          while (theOrderQueue.remove(topicMailbox)) {
            ;
          }
        } else {
          for (int i = 0; i < count; i++) {
            theOrderQueue.removeLastOccurrence(topicMailbox);
          }
        }
      }
    }
  }

  private final ObjectObjectHashMap<String, TopicMailbox> theTopicMailboxes = new ObjectObjectHashMap<String, TopicMailbox>();

  /**
   * Holds one entry per queued message, naming its mailbox. Polling takes the next message from
   * that mailbox, which keeps arrival order across topics.
   */
  private final Deque<TopicMailbox> theOrderQueue = new ArrayDeque<TopicMailbox>();

  private final RemoveForEach removeForEach = new RemoveForEach();

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public boolean offer(Message message) {
    TopicMailbox topicMailbox = getTopicMailbox(message);

    topicMailbox.addMessage(message);

    theOrderQueue.add(topicMailbox);

    return true;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Conflation is done within the mailbox for the message's topic.
   * 
   */
  @Override
  public boolean offerAndConflate(Message message) {
    TopicMailbox topicMailbox = getTopicMailbox(message);

    ConflationPolicyConfigImpl policy = (ConflationPolicyConfigImpl) ConfigManager.getConfig().getConflation()
        .getPolicyForTopic(topicMailbox.getName());

    // An empty mailbox has nothing to conflate with.
    if (policy == null || topicMailbox.size() == 0) {
      // No conflation for the topic or no messages in the mailbox
      topicMailbox.addMessage(message);
      theOrderQueue.add(topicMailbox);
      return false;
    }

    switch (policy.getMode()) {
    case APPEND:
      int appendResult = topicMailbox.appendConflate((TopicMessage) message, policy);
      // 0 means no conflation, so the added message needs its own order entry. 1 means the message
      // was re-appended at the back and also needs one. Any other result is a conflation that
      // needs no new entry.
      if (appendResult == 0) {
        theOrderQueue.add(topicMailbox);
        return false;
      }
      if (appendResult == 1) {
        theOrderQueue.add(topicMailbox);
      }
      return true;
    case REPLACE:
      // A replacement keeps the old message's place, so only a plain addition gets an order entry.
      boolean replace = topicMailbox.replaceConflate((TopicMessage) message, policy);
      if (!replace) {
        theOrderQueue.add(topicMailbox);
      }
      return replace;
    default:
      if (LOG.isWarnEnabled()) {
        LOG.warn("Unexpected policy mode {}", policy.getMode());
      }
      return false;
    }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public Message poll() {
    for (;;) {
      TopicMailbox topicMailbox = theOrderQueue.poll();
      if (topicMailbox == null) {
        if (isEmpty()) {
          return null;
        }
        continue;
      }

      Message message = topicMailbox.pollMessage();
      if (message == null) {
        // Mailbox unexpectedly empty, try the next one
        continue;
      }

      // The emptied mailbox leaves the map and returns to the pool even when the polled message is
      // a placeholder, which is then skipped.
      if (topicMailbox.isEmpty()) {
        theTopicMailboxes.remove(topicMailbox.getName());
        assert !getTheEmptyMailboxes().contains(topicMailbox);
        getTheEmptyMailboxes().offer(topicMailbox);
      }

      // Shouldn't return NULL_MESSAGE
      if (message != NULL_MESSAGE) {
        return message;
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public Message peek() {
    for (;;) {
      TopicMailbox topicMailbox = theOrderQueue.peek();
      if (topicMailbox == null) {
        if (isEmpty()) {
          return null;
        }
        continue;
      }

      // peek takes no real message out of a mailbox. It only discards order entries and
      // placeholders that cannot yield a real message.
      Message message = topicMailbox.peekMessage();
      if (message == NULL_MESSAGE) {
        // Drop this entry from the order queue
        theOrderQueue.poll();
        topicMailbox.pollMessage();
        if (topicMailbox.isEmpty()) {
          theTopicMailboxes.remove(topicMailbox.getName());
          assert !getTheEmptyMailboxes().contains(topicMailbox);
          getTheEmptyMailboxes().offer(topicMailbox);
        }
        continue;
      }
      if (message == null) {
        // Drop this entry from the order queue
        theOrderQueue.poll();

        // Mailbox is empty, return it to the pool
        theTopicMailboxes.remove(topicMailbox.getName());
        assert !getTheEmptyMailboxes().contains(topicMailbox);
        getTheEmptyMailboxes().offer(topicMailbox);
        continue;
      }

      return message;
    }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public boolean isEmpty() {
    return theOrderQueue.isEmpty();
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void clear() {
    // Clear up all the maps
    theTopicMailboxes.clear();

    // Clear up the sequential holder
    theOrderQueue.clear();
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public int remove(String topicName) {
    // Lookup the mailbox we're clearing
    TopicMailbox topicMailbox = theTopicMailboxes.get(topicName);
    if (topicMailbox == null) {
      return 0;
    }

    // Must be read before clear, which empties the mailbox.
    int removed = topicMailbox.size();

    // Clear it
    topicMailbox.clear();

    // Remove it from the map and from the order queue
    theTopicMailboxes.remove(topicName);
    // ArrayDeque.remove(Object) drops one occurrence per call, so loop until no entry for this
    // mailbox remains.
    while (theOrderQueue.remove(topicMailbox)) {
      ;
    }
    getTheEmptyMailboxes().offer(topicMailbox);

    return removed;
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public int remove(MessageSelector selector) {
    removeForEach.removed = 0;
    removeForEach.selector = selector;
    theTopicMailboxes.forEach(removeForEach);
    while (!removeForEach.emptied.isEmpty()) {
      theTopicMailboxes.remove(removeForEach.emptied.poll());
    }
    return removeForEach.removed;
  }

  private TopicMailbox getTopicMailbox(Message message) {
    String topicName;
    if (!message.isTopicMessage()) {
      topicName = NO_TOPICMESSAGE;
    } else {
      topicName = ((TopicMessage) message).getTopicName();
    }

    // Lookup the mailbox, reusing a pooled empty one if there is none
    TopicMailbox topicMailbox = theTopicMailboxes.get(topicName);
    if (topicMailbox == null) {
      topicMailbox = getTheEmptyMailboxes().poll();
      if (topicMailbox == null) {
        topicMailbox = new TopicMailbox(topicName);
      } else {
        // A pooled mailbox is renamed before being registered under the new topic.
        topicMailbox.setTopicName(topicName);
      }
      theTopicMailboxes.put(topicName, topicMailbox);
    }

    return topicMailbox;
  }

  private Deque<TopicMailbox> getTheEmptyMailboxes() {
    return EMPTY_MAILBOX_POOL.get();
  }
}
