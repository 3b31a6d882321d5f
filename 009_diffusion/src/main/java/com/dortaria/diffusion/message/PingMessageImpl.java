package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.PingMessage;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Represents a Ping message, carrying its creation time as a fixed header.
 *
 */

public abstract class PingMessageImpl extends ControlMessage implements PingMessage {

    /**
     * The time at which this object was created.
     */
    private long theCreationTime;

    /**
     * Constructor for unpacking from a ByteBuffer.
     *
     * @param messageType the message type.
     * @param buffer the ByteBuffer to unpack (assume realigned to
     *               message start...).
     * @throws MessageException on error.
     */
    protected PingMessageImpl(final byte messageType, final ByteBuffer buffer)
            throws MessageException {

        // The super constructor unpacks the header and calls applyFixedHeaders, which sets
        // theCreationTime. That field has no initializer, so the parsed value is kept.
        super(messageType, buffer);
        // Ping messages are always expedited, whether unpacked or newly built.
        setExpedited(true);
    }

    /**
     * Constructor for creation of a new message object with
     * the current creation time.
     *
     * @param messageType the message type.
     * @throws MessageException on error.
     */
    protected PingMessageImpl(final byte messageType)
            throws MessageException {

        // The clock is read once, and that value is used for both the field and the header.
        this(messageType, TimeService.getCurrentTimeMillis());
    }

    /**
     * Constructor for creation of a new message object with a
     * specified creation time.
     *
     * @param messageType the message type.
     * @param creationTime the message creation time.
     * @throws MessageException on error.
     */
    protected PingMessageImpl(final byte messageType,
            final long creationTime) throws MessageException {
        super(messageType);
        theCreationTime = creationTime;
        // The single fixed header is the creation time in decimal. It is set here so that
        // subclasses can add user headers afterwards.
        setFixedHeaders(Long.toString(theCreationTime));
        setExpedited(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void applyFixedHeaders(List<String> headers,
            MessageHeaderTransformer headerTransformer)
            throws MessageException {

        try {
            // headers.get(0) exists because at least one header was required. An empty or
            // non-numeric value becomes a MessageException.
            theCreationTime = Long.parseLong(headers.get(0));
        } catch (Throwable t) {
            throw new MessageException("Invalid Ping Timestamp Header", t);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getNumberOfFixedHeaders() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getCreationTime() {
        return theCreationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getTimeSinceCreation() {
        // For an unpacked message the creation time comes from the message header, so the result
        // can be negative if the clocks differ.
        return TimeService.getCurrentTimeMillis() - getCreationTime();
    }
}
