package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MultiplexerEvent which closes the client after attempting
 * to send outstanding messages.
 * <P>
 * Best-effort is made to send out outstanding messages.
 * The client will be closed in any case.
 * @see ClientNotifyCloseEvent
 */
public final class ClientFlushAndCloseEvent implements MultiplexerEvent {
    /** The client to close */
    private final MultiplexerClient multiplexerClient;

    /** Released when the client is closed */
    private final CountDownLatch closeLatch = new CountDownLatch(1); 


    /**
     * @param multiplexerClient The client to close
     */
    public ClientFlushAndCloseEvent(MultiplexerClient multiplexerClient) {
        // The client is not checked for null here; a null client fails only when handleEvent runs.
        this.multiplexerClient = multiplexerClient;
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent(Multiplexer theMultiplexer,
            Bucket<MultiplexerClient> clientPostProcessingBucket) {

        // Process all messages and then notify client of close
        while (multiplexerClient.isReadyToProcess()) {
            // Keeps processing while the client reports work ready. The loop ends only when
            // isReadyToProcess() returns false, so the multiplexer thread stays here until then.
            multiplexerClient.process(null);
        }
        // Runs after the drain, whether or not anything was sent, so queued messages are attempted
        // before the close.
        multiplexerClient.notifyClose();

        // Release any thread waiting in await()
        closeLatch.countDown();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "ClientCloseEvent: " + multiplexerClient + ": SERVER_CLOSING";
    }


    /**
     * Wait for this client to be closed
     *
     * @param timeout is the timeout in units
     * @param unit is the unit of timeout
     * @return true if the client has been closed and false if the timeout
     *         elapsed
     * @throws InterruptedException if the thread is interrupted
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // Returns true at once if handleEvent has already run. The latch counts down once and is
        // never reset.
        return closeLatch.await(timeout, unit);
    }
}
