package com.dortaria.diffusion.queues;

import com.carrotsearch.hppc.ObjectObjectHashMap;
import com.carrotsearch.hppc.procedures.ObjectObjectProcedure;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.internal.config.ConflationPolicyConfigImpl;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.message.MessageSelector;
import com.dortaria.diffusion.message.TopicLoadMessage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple non-blocking queue that uses TopicMailboxes to guarantee in-order message delivery.
 */
public final class MailboxQueue
{
    private final static Logger LOG = LoggerFactory.getLogger(MailboxQueue.class);
    /**
     * All non-topic messages share one mailbox under this name, which keeps them in order among
     * themselves. NULL_MESSAGE uses this name too.
     */
    private static final String NO_TOPICMESSAGE = "/";
    /**
     * This sentinel is matched by reference in poll and peek. An order-queue entry whose mailbox
     * yields it is dropped, and the next entry is tried.
     */
    static final TopicMessage NULL_MESSAGE;

    static
    {
        try
        {
            // If this fails, class initialisation fails, so the class cannot be used without its
            // sentinel.
            NULL_MESSAGE = new TopicLoadMessage(NO_TOPICMESSAGE, 10);
        }
        catch (MessageException e)
        {
            throw new RuntimeException("Error, MessageQueueUtils NULL_MESSAGE not initiated", e);
        }
    }

    /**
     * One procedure instance is reused, and its fields are reset at the start of each
     * remove(MessageSelector). Calls to that method must therefore not overlap.
     */
    private final RemoveForEach removeForEach = new RemoveForEach();

    /**
     * Used to remove item from the topic mailbox
     */
    private final class RemoveForEach implements ObjectObjectProcedure<String, TopicMailbox>
    {
        /**
         * This count accumulates across all mailboxes in a single pass.
         */
        int removed = 0;
        MessageSelector selector;
        final ArrayDeque<String> emptied = new ArrayDeque<String>();


        @Override
        public void apply(String aName, TopicMailbox aTopicMailbox)
        {
            if (aTopicMailbox != null)
            {
                // A mailbox the selector leaves empty is cleared, kept for reuse and unmapped, so
                // the next message for that topic gets a mailbox from the reuse queue. Each
                // removed message takes one of the mailbox's order entries with it.
                int count = aTopicMailbox.remove(selector);
                removed += count;
                if (aTopicMailbox.isEmpty())
                {
                    aTopicMailbox.clear();
                    theEmptyMailboxes.offer(aTopicMailbox);
                    emptied.add(aName);
                    while (theOrderQueue.remove(aTopicMailbox))
                    {
                    }
                }
                else
                {
                    for (int i = 0; i < count; i++)
                    {
                        theOrderQueue.removeLastOccurrence(aTopicMailbox);
                    }
                }
            }
        }
    }


    /**
     * Maps topic name to the TopicMailbox
     */
    private final ObjectObjectHashMap<String, TopicMailbox> theTopicMailboxes =
            new ObjectObjectHashMap<String, TopicMailbox>();
    /**
     * A queue of the TopicMailboxes in delivery order.
     * Head of queue is point to poll() from
     */
    private final Deque<TopicMailbox> theOrderQueue = new ArrayDeque<TopicMailbox>();

    /**
     * Empty TopicMailboxes which can be reused.
     */
    private final Deque<TopicMailbox> theEmptyMailboxes = new ArrayDeque<TopicMailbox>();

    /**
     * Add the new message to the queue, non-blocking.
     *
     * @param aMessageMessage to add to queue
     */
    public void offer(Message aMessageMessage)
    {
        // get mailbox for messages...
        final TopicMailbox topicMailbox = getTopicMailbox(aMessageMessage);

        // add message to mailbox
        topicMailbox.addMessage(aMessageMessage);

        // add mailbox to order queue so we get messages in order
        theOrderQueue.add(topicMailbox);
    }

    /**
     * Requeue a previously {@link #poll() polled} message into the {@link TopicMailbox} for its topic.
     */
    public void requeue(Message aMessageMessage)
    {
        // get mailbox for messages...
        final TopicMailbox topicMailbox = getTopicMailbox(aMessageMessage);

        // add message to mailbox
        topicMailbox.requeueMessage(aMessageMessage);

        // add mailbox to order queue so we get messages in order
        theOrderQueue.addLast(topicMailbox);
    }

    /**
     * Adds the message to the queue, conflating it with queued messages if the topic has a conflation policy.
     *
     * @param aMessage to add to queue
     * @return true if message is appended or if replaced, if false then message still on queue.
     */
    public boolean offerAndConflate(Message aMessage)
    {
        // get mailbox for messages...
        final TopicMailbox topicMailbox = getTopicMailbox(aMessage);
        // get specific policy for this topic
        final ConflationPolicyConfigImpl mailboxPolicy = (ConflationPolicyConfigImpl) ConfigManager.getConfig().getConflation().getPolicyForTopic(topicMailbox.getName());
        // Conflation applies only when the topic has a policy and its mailbox already holds
        // messages. Otherwise the message is appended as in offer, and false is returned.
        if (mailboxPolicy != null && topicMailbox.size() != 0)
        {
            switch (mailboxPolicy.getMode())
            {
                case APPEND:
                    // A result of 0 or 1 adds an order-queue entry. Any other value adds none and
                    // returns true.
                    int result = topicMailbox.appendConflate((TopicMessage) aMessage, mailboxPolicy);
                    if (result == 0)
                    {// no conflation
                        theOrderQueue.add(topicMailbox);
                        return false;
                    }
                    if (result == 1)
                    {// appended!
                        theOrderQueue.add(topicMailbox);
                    }
                    // else it was conflated at the head
                    return true;
                case REPLACE:
                    // An order entry is added only when nothing was replaced, and the return value
                    // reports whether a replace happened.
                    boolean replaced = topicMailbox.replaceConflate((TopicMessage) aMessage, mailboxPolicy);
                    if (!replaced)
                    {
                        theOrderQueue.add(topicMailbox);
                    }
                    return replaced;
                // With an unknown mode, the mode is logged, the message is not added, and false is
                // returned.
                default:
                    if (LOG.isWarnEnabled())
                    {
                        LOG.warn("Unexpected policy mode {}", mailboxPolicy.getMode());
                    }
            }
            return false;
        }
        else
        {
            // no policy found or mailbox already empty so just append
            topicMailbox.addMessage(aMessage);
            theOrderQueue.add(topicMailbox); // so will be at the end again !
            return false;
        }
    }

    /**
     * Returns the next item from the FIFO queue, non-blocking,  if no items are available, null will be returned.
     *
     * @return Oldest message in queue, or null if no messages in queue
     */
    public Message poll()
    {
        // The order queue holds one entry per offered message, so a mailbox appears once for each
        // pending message. Each poll takes the head entry and pulls that mailbox's next message,
        // which preserves overall arrival order.
        Message mailboxMsg = null;
        do
        {
            // get next mailbox from order queue!
            final TopicMailbox mailbox = theOrderQueue.poll();
            if (mailbox != null)
            {
                // get message sitting at front of queue
                mailboxMsg = mailbox.pollMessage();
                // A sentinel entry is consumed, and the loop moves on to the next entry.
                if (mailboxMsg == NULL_MESSAGE)
                {
                    // go and try again as there messages on this queue
                    continue;
                }

                // This entry's mailbox had nothing left. The entry is skipped and the mailbox is
                // unmapped if its topic still maps to it.
                if (mailboxMsg == null)
                {// The mailbox is now empty
                    if (theTopicMailboxes.get(mailbox.getName()) == mailbox)
                    {
                        theTopicMailboxes.remove(mailbox.getName());
                        theEmptyMailboxes.offer(mailbox);
                    }
                    continue;
                }
                // A mailbox is recycled as soon as its last message leaves. A later message for
                // the same topic may therefore get a different mailbox object.
                if (mailbox.isEmpty())
                {
                    // just removed the last message! get rid of mailbox
                    theTopicMailboxes.remove(mailbox.getName());
                    theEmptyMailboxes.offer(mailbox);
                }
                return mailboxMsg;
            }
        }
        while (!isEmpty());
        // The loop reaches here only once the order queue has no entries left.
        return null;
    }

    /**
     * Returns the next item from the FIFO queue without removing it, non-blocking, if no items are available, null
     * will be returned.
     *
     * @return Oldest message in queue, or null if no messages in queue
     */
    public Message peek()
    {
        // Unlike poll, a real message keeps its head entry in place. Sentinel and empty entries
        // are removed, though, so peek can change the queue's state.
        Message mailboxMsg = null;
        do
        {
            // get next mailbox from order queue!
            final TopicMailbox mailbox = theOrderQueue.peek();
            if (mailbox != null)
            {
                // get message sitting at front of queue
                mailboxMsg = mailbox.peekMessage();
                if (mailboxMsg == NULL_MESSAGE)
                {
                    // remove NULL_Message, go and try again as there messages on this queue
                    mailbox.pollMessage();
                    theOrderQueue.poll();
                    continue;
                }

                if (mailboxMsg == null)
                {// The mailbox is now empty
                    theOrderQueue.poll();
                    if (theTopicMailboxes.get(mailbox.getName()) == mailbox)
                    {
                        theTopicMailboxes.remove(mailbox.getName());
                        theEmptyMailboxes.offer(mailbox);
                    }
                }
                else
                {
                    return mailboxMsg;
                }
            }
        }
        while (!isEmpty());
        return null;
    }

    /**
     * Polling whether the list is empty.
     *
     * @return true if the list is empty. Otherwise false.
     */
    public boolean isEmpty()
    {
        // Emptiness is judged by order-queue entries, not by mailbox contents.
        return theOrderQueue.isEmpty();
    }

    /**
     * Clears the queue.
     */
    public void clear()
    {
        // The reusable mailboxes are dropped as well, so later offers allocate fresh ones.
        theTopicMailboxes.clear();
        theOrderQueue.clear();
        theEmptyMailboxes.clear();
    }

    /**
     * Returns how many messages were dropped for the topic, or 0 if it has no mailbox. Its
     * order-queue entries are dropped as well.
     */
    public int remove(String aTopicName)
    {
        final TopicMailbox topicMailbox = theTopicMailboxes.get(aTopicName);
        if (topicMailbox == null)
        {
            return 0;
        }
        final int messages = topicMailbox.size();

        topicMailbox.clear();
        theTopicMailboxes.remove(aTopicName);
        for (Iterator<TopicMailbox> it = theOrderQueue.iterator(); it.hasNext();)
        {
            if (it.next() == topicMailbox)
            {
                it.remove();
            }
        }
        theEmptyMailboxes.offer(topicMailbox);
        return messages;
    }

    /**
     * Returns the total number of messages removed by the selector across all mailboxes.
     */
    public int remove(MessageSelector aSelector)
    {
        removeForEach.removed = 0;
        removeForEach.selector = aSelector;
        theTopicMailboxes.forEach(removeForEach);
        String name;
        while ((name = removeForEach.emptied.poll()) != null)
        {
            theTopicMailboxes.remove(name);
        }
        return removeForEach.removed;
    }

    /**
     * Obtain/create the TopicMailbox for this message
     *
     * @param msg for which we are finding the mailbox
     * @return the mailbox
     */
    private TopicMailbox getTopicMailbox(Message msg)
    {
        String topicName;
        // Messages that are not topic messages all share the mailbox keyed by NO_TOPICMESSAGE.
        if (!msg.isTopicMessage())
        {
            topicName = NO_TOPICMESSAGE;
        }
        else
        {
            topicName = ((TopicMessage) msg).getTopicName();
        }
        TopicMailbox topicMailbox = theTopicMailboxes.get(topicName);
        if (topicMailbox == null)
        {
            // An empty mailbox is reused and renamed for this topic before a new one is allocated.
            if ((topicMailbox = theEmptyMailboxes.poll()) == null)
            {
                topicMailbox = new TopicMailbox(topicName);
            }
            else
            {
                topicMailbox.setTopicName(topicName);
            }
            theTopicMailboxes.put(topicName, topicMailbox);
        }
        return topicMailbox;
    }
}
