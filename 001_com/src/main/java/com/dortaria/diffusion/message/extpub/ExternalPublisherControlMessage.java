package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.ControlMessage;

import java.nio.ByteBuffer;

/**
 * Base for messages between Diffusion and external publisher.
 */
public abstract class ExternalPublisherControlMessage extends ControlMessage {

    /**
     * Construct a message from the given byte buffer containing a serialised message of this type.
     */
    protected ExternalPublisherControlMessage(byte type, ByteBuffer buffer) throws MessageException {

        // The unpackers use this parsing form when a message arrives in a buffer.
        super(type, buffer);
    }

    /**
     * Construct a control message.
     */
    protected ExternalPublisherControlMessage(byte type) {

        // Unlike the buffer form, this constructor declares no MessageException. That lets
        // notifications without headers, such as PublisherStartedNotification, be built without a
        // checked exception.
        super(type);
    }

    /**
     * This is final so every subclass reports true. Each is method below defaults to false, and
     * each notification here overrides one of them to return true. A receiver can therefore branch
     * on the kind of notification without using instanceof.
     */
    @Override
    public final boolean isExternalPublisherControlMessage() {

        return true;
    }

    /**
     * Notification informing the EP that a client has subscribed.
     *
     * @return True if message is subscribed message
     */
    public boolean isClientSubscribed() {

        return false;
    }

    /**
     * Notification informing the EP that a client has connected.
     *
     * @return True if message is connected message
     */
    public boolean isClientConnected() {

        return false;
    }

    /**
     * Notification informing the EP that a client has resolved the path.
     *
     * @return True if message is resolved message
     */
    public boolean isClientResolved() {

        return false;
    }

    /**
     * Notification informing the EP that a client has tried invalid subscription.
     *
     * @return True if message is invalid subscription message
     */
    public boolean isClientInvalidSubscription() {

        return false;
    }

    /**
     * Notification informing the EP that a client has closed.
     *
     * @return True if message is close message
     */
    public boolean isClientClosed() {

        return false;
    }

    /**
     * Notification informing the EP that a client has unsubscribed.
     *
     * @return True if message is unsubscribed message
     */
    public boolean isClientUnsubscribed() {

        return false;
    }

    /**
     * Notification informing the EP that a client queue threshold was breached.
     *
     * @return True if message is queue threshold message
     */
    public boolean isClientQueueThreshold() {

        return false;
    }

    /**
     * Notification informing the EP that it is OK to start publishing.
     *
     * @return True if message is publisher started message
     */
    public boolean isPublisherStarted() {

        return false;
    }

    /**
     * Notification informing the EP that it must stop publishing.
     *
     * @return True if message is publisher stopped message
     */
    public boolean isPublisherStopped() {

        return false;
    }
}
