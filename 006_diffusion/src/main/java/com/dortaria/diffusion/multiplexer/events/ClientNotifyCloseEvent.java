package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * {@link MultiplexerEvent} which notifies the client
 * that it's about to be closed.
 * @see ClientFlushAndCloseEvent
 */
public final class ClientNotifyCloseEvent implements MultiplexerEvent {
    /** The client which is about to be closed */
    private final MultiplexerClient client;


    /**
     * @param client The client which is about to be closed
     */
    public ClientNotifyCloseEvent(MultiplexerClient client) {
        this.client = client;
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent(Multiplexer theMultiplexer,
            Bucket<MultiplexerClient> clientPostProcessingBucket) {

        // Unlike ClientFlushAndCloseEvent, no queued messages are processed first. The client is
        // notified immediately and the bucket is not used.
        client.notifyClose();
    }

}
