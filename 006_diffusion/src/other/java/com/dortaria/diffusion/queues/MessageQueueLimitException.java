package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.DiffusionException;

/**
 * A specialised DiffusionException indicating that the message queue has reached its limit.
 */
public class MessageQueueLimitException extends DiffusionException {
    /**
     * serialVersionUID for Serializable classes.
     */
    private static final long serialVersionUID = 1L;

    final int messageQueueLimit;

    public MessageQueueLimitException(String string, int messageQueueLimit) {
        super(string);
        this.messageQueueLimit = messageQueueLimit;
    }
    
    /**
     * Retrieves the limit of the message queue that has been reached.
     * @return the message queue limit
     */
    public int getMessageQueueLimit(){
        return this.messageQueueLimit;
    }

}
