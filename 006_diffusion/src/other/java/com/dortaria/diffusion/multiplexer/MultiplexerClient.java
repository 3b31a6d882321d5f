package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;

/**
 * A client of a multiplexer.
 */
public interface MultiplexerClient {

    /**
     * Determine whether the client needs processing
     * by the multiplexer.
     *
     * @return <code>true</code> if the client needs processing, <code>false</code> otherwise.
     */
    boolean isReadyToProcess();

    /**
     * This is called to process the client.
     *
     * @param bucket The bucket to place any client elements that need further processing.
     * @return <code>true</code> if the process can keep going immediately, <code>false</code> otherwise.
     */
    boolean process(Bucket<MultiplexerClient> bucket);

    /** @param multiplexer The multiplexer. */
    void setMultiplexer(Multiplexer multiplexer);

    /** @return The multiplexer. */
    Multiplexer getMultiplexer();

    /** Notify the client that it is closing. */
    void notifyClose();
    
    /**
     * Queue a message for delivery to the client.
     * @param msg The message.
     * @param prio The priority.
     * @return Whether the client needs processing after queueing the message.
     */
    boolean queueMessage(Message msg, MessagePriority prio);
}
