/*
 * A throttler that never throttles: it accepts every candidate message, always reports itself as
 * not throttled and of type UNTHROTTLED, and ignores write completions. It holds no state, which
 * lets the single InternalThrottler.UNTHROTTLED instance be shared.
 */
package com.dortaria.diffusion.queues.throttling;

import com.dortaria.diffusion.api.publisher.ClientThrottlerType;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageChannelListener;

import net.jcip.annotations.Immutable;

/**
 * An unthrottled throttler.
 *
 */
@Immutable
final class NullThrottler implements InternalThrottler {

    @Override
    public ClientThrottlerType getType() {
        // Every call throws; the type is reported only through getThrottlerType.
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public boolean wantsNextMessage(InternalMessage message) {
        // Every candidate is accepted, so this throttler never holds a message out of a batch.
        return true;
    }


    @Override
    public boolean isThrottled() {
        return false;
    }


    @Override
    public MessageQueuePolicy.ThrottlerType getThrottlerType() {
        return MessageQueuePolicy.ThrottlerType.UNTHROTTLED;
    }


    @Override
    public int getLimit() {
        return -1;
    }


    @Override
    public void writeComplete(MessageChannelListener.SendResult result, int messagesSent, int bytesWritten) {
        //nothing to do here, since it's unthrottled
    }
}
