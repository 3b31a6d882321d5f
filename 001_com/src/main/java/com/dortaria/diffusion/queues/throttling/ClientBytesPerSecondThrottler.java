package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.multiplexer.ClientMultiplexer;
import com.dortaria.diffusion.queues.ClientMessageQueue;

import java.util.NoSuchElementException;

/**
 * The ClientBytesPerSecondThrottler is used to throttle a MessageQueue at the
 * specified number of bytes per second
 * 
 */
public class ClientBytesPerSecondThrottler extends PerSecondThrottler {

    private ClientMessageQueue theQueue;

    /**
     * Constructor
     * 
     * @param multiplexer
     * @param queue
     * @param limit
     */
    public ClientBytesPerSecondThrottler(ClientMultiplexer multiplexer,
        ClientMessageQueue queue, int limit) {
        super(multiplexer, limit);
        theQueue = queue;
    }

    @Override
    public final ClientThrottlerType getType() {
        return ClientThrottlerType.BYTES_PER_SECOND;
    }

    @Override
    protected int nextSize() {
        try {
            MessageImpl message = theQueue.peek();
            return message.getMessageSize();
        } catch (NoSuchElementException ex) {
            // prevent this earning some extra throttle-time
            // we could wait for the null message, look at subtracting time etc
            // but that would be much more complicated
            return 0;
        }
    }
}
