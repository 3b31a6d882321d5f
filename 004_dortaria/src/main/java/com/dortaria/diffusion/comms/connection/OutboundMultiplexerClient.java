package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.AbstractMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.multiplexer.messageclient.AbstractMessageQueueMultiplexerClient;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.ByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.util.concurrent.CountDownLatch;

import net.jcip.annotations.NotThreadSafe;

/**
 * The client representing a connection that is managed in an outbound socket.
 * The work is done by events processed on the multiplexer thread.
 */
@NotThreadSafe
final class OutboundMultiplexerClient extends
    AbstractMessageQueueMultiplexerClient<Multiplexer, MessageQueueMultiplexerClientCallbacks> {

    /**
     * Constructor.
     *
     * @param multiplexer The multiplexer.
     * @param multiplexerCallbacks The multiplexer callbacks.
     * @param messageQueue The message queue.
     * @param recoveryBufferSize The recovery buffer size.
     */
    OutboundMultiplexerClient(
        Multiplexer multiplexer,
        MessageQueueMultiplexerClientCallbacks multiplexerCallbacks,
        OutboundMessageQueue messageQueue,
        int recoveryBufferSize) {
        super(multiplexer, messageQueue, recoveryBufferSize, multiplexerCallbacks);
    }

    /**
     * Register the client and, if registered, set its message channel.
     *
     * @param messageChannel The message channel.
     */
    public void completeConnection(final MessageChannel messageChannel) {
        // Runs later on the multiplexer thread. The message channel is set only if registration
        // succeeded, so a client that failed to register never gets a channel.
        enqueueEvent(new AbstractMultiplexerEvent<MultiplexerState>() {

            @Override
            public void handleEvent(MultiplexerState state) {
                register(state);
                if (isRegistered()) {
                    setMessageChannel(state, messageChannel);
                }
            }
        });
    }

    /**
     * Unregister the client.
     */
    public void unregister() {
        // Only queues the event; the client is still registered when this returns.
        enqueueEvent(new UnregisterEvent());
    }

    /**
     * Flush the messages from the queue and unregister the client.
     *
     * @return A latch which will be released when the disconnection is
     * complete.
     */
    public CountDownLatch flushAndClose() {
        // Count of one, released by the event only after the client has been unregistered, so a
        // caller can await it to block until disconnection.
        CountDownLatch latch = new CountDownLatch(1);
        enqueueEvent(new FlushAndCloseEvent(latch));
        return latch;
    }

    /**
     * Inner class representing an unregister event.
     */
    private final class UnregisterEvent extends AbstractMultiplexerEvent<MultiplexerState> {
        @Override
        public void handleEvent(MultiplexerState state) {
            unregister(state);
        }
    }

    /**
     * This is a special UnregisterEvent where the message queue is flushed
     * whilst processing on the multiplexer thread. On completion the client
     * is removed from the multiplexer and the latch is released, so that the
     * calling thread can block until the connection has actually been
     * disconnected.
     */
    private final class FlushAndCloseEvent extends AbstractMultiplexerEvent<MultiplexerState> {

        /**
         * A Latch which will be released when the disconnection is complete.
         */
        private final CountDownLatch closeLatch;

        /**
         * Constructor.
         *
         * @param closeLatch A latch that will be released when disconnection is
         * complete.
         */
        private FlushAndCloseEvent(CountDownLatch closeLatch) {
            this.closeLatch = closeLatch;
        }

        @Override
        public void handleEvent(final MultiplexerState state) {
            // Read once, so every processing pass in the drain loop below sees the same time.
            long now = SystemTime.currentTimeMillis();
            // Wraps the real state so that processing during the flush cannot re-register,
            // re-queue or schedule recovery trimming for this client. Only the buffer pool is
            // passed through, so messages can still be written out.
            MultiplexerState deafState = new MultiplexerState() {

                @Override
                public int register(MultiplexerClientState client) {
                    return -1;
                }

                @Override
                public void unregister(int identity) {
                    // Do nothing.
                }

                @Override
                public void queueForProcessing(MultiplexerClientState client) {
                    // Do nothing.
                }

                @Override
                public DirectByteBufferPool getDirectByteBufferPool() {
                    return state.getDirectByteBufferPool();
                }

                @Override
                public void trimRecoveryBufferAfter(int delay, MultiplexerClientState client) {
                    // Do nothing.
                }

                @Override
                public int getMaximumRecoveryTrimTime() {
                    return 0;
                }

                @Override
                public long getLastTime() {
                    return state.getLastTime();
                }

                @Override
                public long processClient() {
                    return state.processClient();
                }

                @Override
                public long processClientsOrPark(long parkTime, long time) {
                    return state.processClientsOrPark(parkTime, time);
                }

                @Override
                public ByteBufferPool getByteBufferPool() {
                    return state.getByteBufferPool();
                }
            };
            // Repeats process until it returns false, so the whole flush happens inside this
            // single event.
            while (process(deafState, now)) {
                // Do nothing.
            }
            // Unregisters against the real state; the deaf state would ignore the call.
            unregister(state);
            // Must follow unregister so waiters never wake while the client is still registered.
            closeLatch.countDown();
        }
    }

    /**
     * Re-send messages.
     *
     * @param lastAcknowledgedByPeer last message received by client.
     */
    public void recoverMessages(final int lastAcknowledgedByPeer) {
        enqueueEvent(new AbstractMultiplexerEvent<MultiplexerState>() {

            @Override
            public void handleEvent(final MultiplexerState state) {
                recoverMessages(state, lastAcknowledgedByPeer);
            }
        });
    }

    /**
     * Reset the client sequence to the beginning.
     */
    public void resetClientSequence() {
        enqueueEvent(new AbstractMultiplexerEvent<MultiplexerState>() {

            @Override
            public void handleEvent(final MultiplexerState state) {
                resetOutboundSequenceAndRecoveryBuffer();
            }
        });
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> report) {
        super.diagnosticReport(report);
        // Set after the superclass fields, so this is the value reported for TYPE.
        report.set(SessionFields.TYPE, "remote");
    }
}
