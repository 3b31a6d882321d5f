package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.queues.MessageQueueLimitException;

/**
 * Interface providing an abstraction for component sending messages to clients.
 *
 */
interface MessageSender {

    /**
     * Send a message using specified priority.
     *
     * @param message The message to send
     * @param priority The priority
     * @return true if the message was sent
     */
    boolean sendMessage(Message message, MessagePriority priority);

    /**
     * Notify the sender that a queue limit was exceeded.
     *
     * @param e The queue limit exception
     */
    void onError(MessageQueueLimitException e);
}
