/*
 * An outbound queue for API connections, backed by a ConcurrentMessageQueue, that handles
 * threshold crossings only by logging at debug level. The final modifiers stop subclasses from
 * changing this.
 */
package com.dortaria.diffusion.queues;

/**
 * An outbound message queue backed by a ConcurrentMessageQueue.
 */
public abstract class APIMessageQueue extends OutboundMessageQueue
{
    /**
     * Constructor.
     *
     * @param size the queue size
     */
    protected APIMessageQueue(int size)
    {
        super(size, new ConcurrentMessageQueue());
    }

    @Override
    protected final void notifyLowerThreshold(int threshold)
    {
        if (LOG.isDebugEnabled())
        {
            // The logged value comes from getLowerThreshold(), not from the threshold argument.
            LOG.debug("{} has been notified that queue lower threshold of {} has been reached", this, this.getLowerThreshold());
        }
    }

    @Override
    protected final void notifyUpperThreshold(int threshold)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("{} has been notified that queue upper threshold of {} has been reached", this, this.getUpperThreshold());
        }
    }
}
