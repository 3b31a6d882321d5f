package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.exceptions.DiffusionException;

/**
 * Thrown by MessageQueue.offer when a message exceeds the maximum message size or the queue is
 * full; the message is not queued.
 */
public class MessageQueueLimitException extends DiffusionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Create a new exception with the specified message
     * @param message The message to include in the exception
     */
    public MessageQueueLimitException(String message)
    {
        super(message);
    }

}
