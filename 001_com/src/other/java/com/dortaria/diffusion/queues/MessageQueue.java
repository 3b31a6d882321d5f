package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.queues.throttling.Throttler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A special queueing class for queueing messages to be sent to a particular
 * client
 * <P>
 * The queue is a FIFO Queue, except that expedited messages are placed ahead
 * of non-expedited ones, that allows for queue size thresholds and a maximum
 * queue size to be established. A maximum queue size of -1 is interpreted as
 * 'unbounded'
 * <P>
 * If a maximum queue size is specified then upper and lower thresholds can be
 * specified as percentages of the maximum queue size using
 * {@link #setThresholds(int, int)}. The lower threshold may be from 0 to 99
 * and the upper threshold from 1 to 100. Either threshold may be specified
 * as -1 meaning not set.
 */
public abstract class MessageQueue
{
    /** The queue of messages */
    private LinkedList<MessageImpl> theQueue = new LinkedList<MessageImpl>();
    /** The maximum size of the message queue */
    private int theMaximumQueueSize;
    /** The largest size the queue has ever been */
    private int theLargestQueueSize = 0;
    /** Whether or not this queue is conflating */
    private boolean thisIsConflating = false;
    /** The number of messages that were conflated */
    private AtomicLong theConflationCount = new AtomicLong(0);
    /**
     * Whether the queue has reached {@link #theUpperThreshold} and has not
     * yet fallen back to the level at which this is cleared
     */
    private boolean theUpperThresholdBreached = false;
    /**
     * Percentage upper threshold of the MessageQueue. -1 means not
     * specified
     */
    private int theUpperThresholdPercentage = -1;
    /**
     * The upper queue threshold. Calculated from
     * {@link #theUpperThresholdPercentage} and { link #theMaximumQueueSize} if
     * both are set. -1 means not specified.
     */
    private int theUpperThreshold = -1;
    /**
     * Percentage lower threshold of the MessageQueue. -1 means not specified.
     */
    private int theLowerThresholdPercentage = -1;
    /**
     * The lower queue threshold. Calculated from
     * {@link #theLowerThresholdPercentage} and { link #theMaximumQueueSize}
     * if both are set. -1 means not specified.
     */
    private int theLowerThreshold = -1;
    /** The throttler for this message queue */
    private Throttler theThrottler = null;
    /** The maximum message size in bytes, -1 for unbounded */
    private int theMaximumMessageSize = -1;

    public MessageQueue()
    {
    	// A fresh instance has theMaximumQueueSize 0, so -1 stores unbounded and thresholds are
    	// cleared.
    	setMaximumQueueSize(-1);
    }

    /**
     * Create a MessageQueue with a fixed size.
     * @param size max size for the queue. -1 means unbounded.
     */
    public MessageQueue(int size)
    {
    	setMaximumQueueSize(size);
    }

    /**
     * @return The type of queue
     */
    public abstract String getQueueType();

    /**
     * @return The maximum queue size
     */
    public final int getMaximumQueueSize()
    {
        return theMaximumQueueSize;
    }

    /**
     * Set the maximum number of messages that this queue may contain
     * @param maximumQueueSize The maximum number of messages or -1 for
     * 'unbounded'
     */
    public final void setMaximumQueueSize(int maximumQueueSize)
    {
    	// Zero and values below -1 are ignored and the current maximum is kept.
    	if (maximumQueueSize == -1 || maximumQueueSize > 0)
    	{
    		this.theMaximumQueueSize = maximumQueueSize;
    	}
    	else
    	{
    		// Only a freshly constructed queue still holds 0 here, so an invalid size given to a
    		// constructor makes the queue unbounded rather than leaving it at 0.
    		if (theMaximumQueueSize == 0)
    		{
    			theMaximumQueueSize = -1;
    		}
    	}
    	// Threshold sizes depend on the maximum, so they are recalculated whenever it is set.
    	calculateThresholds();
    }

    /**
     * @return The largest the queue has ever been
     */
    public final int getLargestQueueSize()
    {
        return theLargestQueueSize;
    }

    /**
     * Set the maximum message size allowed by this queue
     * @param maximumMessageSize The maximum size in bytes (or -1 if
     * unrestricted)
     */
    public final void setMaximumMessageSize(int maximumMessageSize)
    {
        theMaximumMessageSize = maximumMessageSize;
    }

    /**
     * Validate a pair of upper and lower threshold values
     * @param lowerThreshold The lower threshold value or -1
     * @param upperThreshold The upper threshold value or -1
     * @throws DiffusionException If combination of thresholds is invalid
     */
    public static void validateThresholds(int lowerThreshold, int upperThreshold)
        throws DiffusionException
    {
        // Accepted ranges: lower -1 or 0 to 99, upper -1 or 1 to 100.
        if (lowerThreshold < -1 || lowerThreshold > 99)
        {
            throw new DiffusionException("Lower queue threshold " +
                lowerThreshold + " Invalid");
        }
        if (upperThreshold < -1 || upperThreshold == 0 ||
            upperThreshold > 100)
        {
            throw new DiffusionException("Upper queue threshold " +
                upperThreshold + " Invalid");
        }
        // A set lower threshold also needs a set upper threshold, since -1 is never greater. For
        // example (20, 80) passes, but (80, 20) and (10, -1) throw.
        if (lowerThreshold != -1 && lowerThreshold >= upperThreshold)
        {
            throw new DiffusionException("Lower queue threshold must be " +
                "lower than upper");
        }
    }

    /**
     * Configure this MessageQueue with upper and lower thresholds as
     * percentages of the maximum queue size
     *
     * If the lower threshold is -1 then the upper threshold breach is cleared
     * when the queue falls back to the upper threshold size. Otherwise
     * {@link #notifyLowerThreshold(int)} is called and the breach cleared
     * when the queue falls to the lower threshold size.
     *
     * @param lowerThreshold lower threshold percentage or -1 to clear
     * @param upperThreshold upper threshold percentage or -1 to clear
     * @throws DiffusionException If the thresholds values are invalid
     */
    public final void setThresholds(int lowerThreshold, int upperThreshold)
        throws DiffusionException
    {
        // Validation runs before any field changes, so a rejected pair leaves the current
        // thresholds in place.
        validateThresholds(lowerThreshold, upperThreshold);
        theLowerThresholdPercentage = lowerThreshold;
    	theUpperThresholdPercentage = upperThreshold;
        calculateThresholds();
    }

    /**
     * Converts the percentages into queue sizes. For example, a maximum of 50 with lower 20 and
     * upper 80 gives sizes 10 and 40.
     */
    private void calculateThresholds()
    {
        // An unbounded queue has no size to take a percentage of, so both thresholds are cleared.
        if (theMaximumQueueSize == -1)
        {
            theLowerThreshold = -1;
            theUpperThreshold = -1;
            return;
        }

    	if (theLowerThresholdPercentage == -1)
    	{
    		theLowerThreshold = -1;
    	}
    	else
    	{
            // Integer division rounds down. A maximum of 3 with lower 20 gives 0, so the lower
            // notification happens only when the queue is empty.
            theLowerThreshold =
                (theMaximumQueueSize * theLowerThresholdPercentage)/100;
    	}
        if (theUpperThresholdPercentage == -1)
        {
            theUpperThreshold = -1;
        }
        else
        {
            theUpperThreshold =
                (theMaximumQueueSize * theUpperThresholdPercentage)/100;
            // A small queue can round the upper size to 0, which offer never acts on. For example,
            // a maximum of 3 with upper 10 gives 0, so the full maximum of 3 is used instead.
            if (theUpperThreshold == 0)
            {
                theUpperThreshold = theMaximumQueueSize;
            }
        }
    }

    /**
     * @return The lower queue threshold
     */
    public final int getLowerThreshold()
    {
        // Returns the percentage as set, not the calculated size.
        return theLowerThresholdPercentage;
    }

    /**
     * @return The upper queue threshold
     */
    public final int getUpperThreshold()
    {
        return theUpperThresholdPercentage;
    }

    /**
     * @return true if the queue has a limited size, false otherwise
     */
    public final boolean isBounded()
    {
        return theMaximumQueueSize != -1;
    }

    /**
     * @return true if the queue is conflating, false otherwise
     */
    public final boolean isConflating()
    {
        return thisIsConflating;
    }

    /**
     * Set whether the queue is conflating or not
     * @param isConflating true if the queue should be conflating
     */
    public final void setConflation(boolean isConflating)
    {
        this.thisIsConflating = isConflating;
    }

    /**
     * @param reset If true then reset the count value
     * @return The conflation count for this client queue (the number of
     * messages that were conflated)
     */
    public final long getConflationCount(boolean reset)
    {
        if (reset)
        {
            return theConflationCount.getAndSet(0);
        }
        return theConflationCount.get();
    }

    /**
     * Set a Throttler for this message queue. The Throttler shall restrict
     * the throughput of messages according to its scheme.
     * @param throttler The Throttler to be used by this queue
     */
    public final synchronized void setThrottler(Throttler throttler)
    {
        theThrottler = throttler;
    }

    /**
     * @return The current Throttler used by this queue. May be null
     */
    public final Throttler getThrottler()
    {
        return theThrottler;
    }

    /**
     * @return true if this queue is throttled, false otherwise
     */
    public final boolean isThrottled()
    {
        return theThrottler != null;
    }

    /**
     * Add the specified message to the end of this queue
     * @param message The Message to be added to the end of the queue
     * @return true if the message was added, false if it was null
     * @throws MessageQueueLimitException If the queue is limited and refuses
     * to accept this message
     */
    public final boolean offer(Message message)
        throws MessageQueueLimitException
    {
        return offer((MessageImpl) message);
    }

    /**
     * Null is logged and refused rather than thrown. The size check applies only when a positive
     * maximum message size is set.
     */
    private synchronized boolean offer(MessageImpl message)
        throws MessageQueueLimitException
    {
        if (message == null)
        {
            //TODO: Localize
            Logs.getLogger().warning("Null message offered to " + this);
            return false;
        }

        if (theMaximumMessageSize > 0 &&
            message.getMessageSize() > theMaximumMessageSize)
        {
            throw new MessageQueueLimitException(
                //TODO: Localize
                "Message of size " + message.getMessageSize() +
                " is too large for " + this + " which has a limit of " +
                theMaximumMessageSize);
        }

        int queueSize = theQueue.size();

        // Conflation depends on MessageImpl equality. The first queued message equal to this one
        // is removed and this one is appended, or placed after the expedited messages. The queue
        // size is unchanged, so the limit and threshold checks are skipped. Messages that need an
        // ack are never conflated.
        if (thisIsConflating &&
            !message.isAckRequired() &&
            theQueue.remove(message))
        {
            theConflationCount.getAndIncrement();
            //Re-add the message to the end of the queue
            addMessageToQueue(message, queueSize--);
            return true;
        }
        // From here queueSize is the size the queue would have once the message is added.
        queueSize++; //queueSize = the number of items in queue after adding
        // A full queue refuses the message with an exception; nothing is added.
        if (isBounded() && queueSize > theMaximumQueueSize)
        {
            //TODO: Localize
            throw new MessageQueueLimitException("Message Queue Limit of " +
                theMaximumQueueSize + " reached for " + this);
        }
        if (queueSize > theLargestQueueSize)
        {
            theLargestQueueSize = queueSize;
        }

        addMessageToQueue(message, queueSize);

        //If an upper queue threshold is defined then notify when the queue
        //reaches it and mark it as breached
        if (isBounded() && theUpperThreshold > 0 &&
            queueSize == theUpperThreshold)
        {
            notifyUpperThreshold(theUpperThreshold);
            theUpperThresholdBreached = true;
        }


        return true;
    }

    /**
     * Expedited messages go after any expedited messages already at the head, so they keep FIFO
     * order among themselves. Everything else goes to the tail.
     */
    private void addMessageToQueue(MessageImpl message, int queueSize)
    {
        if (message.isExpedited())
        {
            int insertAt = 0;
            Iterator<MessageImpl> iterator = theQueue.iterator();
            while (iterator.hasNext())
            {
                MessageImpl queuedMessage = iterator.next();
                if (queuedMessage.isExpedited())
                {
                    insertAt++;
                    continue;
                }
                //If we reach a non-expedited message then stop looking and
                //insert at that point
                break;
            }
            theQueue.add(insertAt, message);
        }
        else
        {
            theQueue.offer(message);
        }

        // Subclasses are notified of every addition, including conflated re-additions.
        postAdd();

    }

    /**
     * Called after a message has been added to the queue
     */
    protected void postAdd()
    {

    }

    /**
     * Called when the queue size reaches the upper threshold
     * @param threshold The upper threshold size that was reached
     */
    protected void notifyUpperThreshold(int threshold)
    {
    }

    /**
     * Remove and return the message at the head of the queue, if the
     * throttler allows. If the upper threshold has been breached and a lower
     * threshold is set then the UpperThresholdBreached flag will be unset and
     * {@link #notifyLowerThreshold(int)} called if the queue height falls to
     * the lower threshold.
     * @return a MessageImpl if one was available on the queue, or null
     */
    public final synchronized MessageImpl poll()
    {
        // An empty queue returns null without consulting the throttler.
        if (theQueue.isEmpty())
        {
            return null;
        }

        MessageImpl message = null;
        //If there is no throttle or the queue can send then get the message
        //from the queue
        if (theThrottler == null || theThrottler.wantsNextMessage())
        {
            message = theQueue.poll();

            // poll removes one message at a time, so the size passes through every value and the
            // exact-equality checks below cannot skip the threshold.
            if (theUpperThresholdBreached)
            {
                int queueSize = theQueue.size();

                //If there is a lower threshold set then we care about when the
                //queue has fallen to that level
                if (theLowerThreshold > -1)
                {
                    //If the queue size has fallen to the lower threshold size
                    if (queueSize == theLowerThreshold)
                    {
                        //Notify the threshold action
                        notifyLowerThreshold(theLowerThreshold);
                        //Queue size is now between thresholds
                        theUpperThresholdBreached = false;
                    }
                }
                else
                {
                    //If the queue size has fallen to the upper threshold then
                    //mark the upper threshold as not breached
                    if (queueSize == theUpperThreshold)
                    {
                        theUpperThresholdBreached = false;
                    }
                }
            }
        }

        return message;
    }

    /**
     * Get the message at the head of the queue without removing it
     * @return A non-null MessageImpl if one was available on the queue
     */
    public final MessageImpl peek()
    {
        try
        {
            // LinkedList.peek returns null on an empty list rather than throwing.
            return theQueue.peek();
        } catch(NoSuchElementException ex)
        {
            return null;
        }
    }

    /**
     * Called when the queue, having breached the upper threshold, falls to
     * the lower threshold
     * @param threshold The lower threshold size that was reached
     */
    protected void notifyLowerThreshold(int threshold)
    {
    }

    /**
     * @return The number of Messages on the queue
     */
    public final int size()
    {
        return theQueue.size();
    }

    /**
     * @return true if the queue is empty
     */
    public final boolean isEmpty()
    {
        return theQueue.isEmpty();
    }

    /**
     * Whether or not the MessageQueue contains any messages that can be sent
     * to a client. Does not contain priority logic, merely indicates whether
     * or not a message can be sent out of one or more queues. {@link
     * #poll()} or {@link #peek()} must still be implemented to put the priority
     * logic into operation when wishing to retrieve a message from the queue
     *
     * Checks for throttling.
     * @return true if there are one or more messages that can be sent
     * to a client
     */
    public final synchronized boolean hasAvailableMessages()
    {
        if (theQueue.isEmpty())
        {
            return false;
        }

        // This asks isThrottled, while poll asks wantsNextMessage, so the two can disagree at a
        // given moment.
        return theThrottler == null || !theThrottler.isThrottled();
    }

    /**
     * Remove all messages from the queue
     */
    public final synchronized void clear()
    {
        // Only the messages are removed; the largest size, the conflation count and the breach
        // flag are kept.
        theQueue.clear();
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return getQueueType();
    }

}
