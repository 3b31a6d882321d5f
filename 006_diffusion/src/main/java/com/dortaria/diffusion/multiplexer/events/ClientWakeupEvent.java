package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wake up a client in the current processing loop.
 */
@Immutable
public final class ClientWakeupEvent implements MultiplexerEvent {
    private static final Logger LOG = LoggerFactory.getLogger(ClientWakeupEvent.class);

    /** The client to wake up */
    private final MultiplexerClient client;


    /**
     * Wake up a client in the current processing loop
     *
     * @param client The client to wake up
     */
    public ClientWakeupEvent(MultiplexerClient client) {
        // Enforced only with assertions enabled. Otherwise a null client fails later, in
        // handleEvent.
        assert client != null : "null client";
        this.client = client;
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent(Multiplexer theMultiplexer, Bucket<MultiplexerClient> clientBucket) {
        // Wakeups for a client owned by another multiplexer are ignored. Unlike
        // ClientSendMessageEvent, the bucket must not be null here.
        if (client.getMultiplexer() == theMultiplexer) {
            LOG.trace("Waking client '{}'", client);

            // Enqueue the client
            clientBucket.add(client);
        }
    }

}
