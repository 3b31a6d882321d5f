package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * Buffer interval implementation of client throttler
 *
 */
public final class BufferIntervalThrottler extends Throttler {

    /**
     * Buffer size in bytes
     */
    private final int theBufferSize;

    /**
     * Size of data written to client
     */
    private int theSizeWritten = 0;

    /**
     * Time when the next send can occur
     */
    private long theNextTime = 0;

    /**
     * Is the client throttled
     */
    private boolean thisIsThrottled = false;

    /**
     * Constructor
     *
     * @param bufferSize
     * @param multiplexer
     * @param interval
     */
    public BufferIntervalThrottler(
        int bufferSize,
        MultiplexerClient multiplexer,
        int interval) {
        super(multiplexer, interval);

        this.theBufferSize = bufferSize;
        theNextTime = System.currentTimeMillis();
    }

    /**
     * Has this client been throttled
     *
     * @return true if the client should not be sent anymore messages
     */
    @Override
    public boolean isThrottled() {
        synchronized (this) {
            boolean pTmpThisIsThrottled = thisIsThrottled;
            if (pTmpThisIsThrottled) {
                if (System.currentTimeMillis() >= theNextTime) {
                    reset(false);
                }
            }

            return thisIsThrottled;
        }
    }

    @Override
    public boolean wantsNextMessage() {
        return !isThrottled();
    }

    /**
     * Called when a write to the client network stream has completed
     *
     * @param result
     */
    public synchronized void writeComplete(MessageChannelSendResult result) {
        if (result.hasMore()) {
            // This message is definitely large enough to throttle on
            reset(true);
        } else {
            theSizeWritten+=result.getNumberOfBytesWritten();
            if (theSizeWritten >= theBufferSize) {
                reset(true);
            }
        }
    }


    private void reset(boolean isThrottled) {
        final int pLimit = getLimit();
        theNextTime = System.currentTimeMillis() + pLimit;
        theSizeWritten = 0;
        thisIsThrottled = isThrottled;

        if (isThrottled) {
            scheduleNextWakeup(pLimit);
        }
    }

    @Override
    public ClientThrottlerType getType() {
        return ClientThrottlerType.BUFFER_INTERVAL;
    }

    @Override
    public MessageQueuePolicy.ThrottlerType getThrottlerType() {
        return MessageQueuePolicy.ThrottlerType.BUFFER_INTERVAL;
    }


}
