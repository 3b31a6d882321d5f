/*
 * Declares a priority-aware outbound message queue: callers offer by priority, poll or peek the
 * head, requeue at the front, remove by selector and conflate messages.
 */
package com.dortaria.diffusion.queues;

import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.MessageSelector;

/**
 * Interface that all Diffusion MessageQueue implementations must implement.
 */
public interface MessageQueue {

    void offer(MessageImpl message, MessagePriority priority);

    MessageImpl poll();

    MessageImpl peek();

    void clear();

    int remove(MessageSelector selector);

    boolean isEmpty();

    void requeue(MessageImpl message);

    int size();

    String getQueueTypeName();

    /**
     * The shown implementation returns true when a NORMAL message matched one already queued, and
     * otherwise offers the message as new and returns false.
     */
    boolean conflate(MessageImpl message, MessagePriority priority);

}
