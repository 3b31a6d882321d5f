package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.PingMessage;
import com.dortaria.diffusion.time.SystemTime;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link PingMessage}.
 */
abstract class PingMessageImpl extends ControlMessage implements PingMessage {

    /** The time that the message was created. */
    private final long theCreationTime;

    /**
     * @see ControlMessage#ControlMessage(String...)
     * @param creationTime
     *            the time-stamp to send in the message.
     */
    protected PingMessageImpl(long creationTime) {
        super(Long.toString(creationTime));
        // Kept as a long so reading it never has to reparse header 0.
        theCreationTime = creationTime;
    }

    /**
     * @see ControlMessage#ControlMessage(String...)
     * @param creationTime
     *            the time-stamp to send in the message.
     */
    protected PingMessageImpl(long creationTime, String fixedHeader1) {
        super(Long.toString(creationTime), fixedHeader1);
        theCreationTime = creationTime;
    }

    /**
     * Decoder Constructor.
     * @param buffer
     *            the buffer to read from.
     * @param numberOfFixedHeaders the number of fixed headers to expect
     * @throws ParseMessageException
     */
    protected PingMessageImpl(ByteBuffer buffer, int numberOfFixedHeaders) throws ParseMessageException {
        super(numberOfFixedHeaders, buffer);
        try {
            // The first fixed header must be a decimal timestamp. Any other text becomes a
            // ParseMessageException.
            theCreationTime = Long.parseLong(getFixedHeader(0));
        }
        catch (NumberFormatException ex) {
            throw new ParseMessageException("Invalid Ping Timestamp Header", ex);
        }
    }

    @Override
    public final long getCreationTime() {
        return theCreationTime;
    }

    @Override
    public final long getTimeSinceCreation() {
        // Milliseconds since creation. It is negative if the sender's timestamp is ahead of this
        // clock.
        return SystemTime.currentTimeMillis() - getCreationTime();
    }

    @Override
    public boolean isTopicMessage() {
        return false;
    }

    @Override
    public String toMessage(boolean full) {
        return describeMessage(full);
    }

    /**
     * @return the reported size of this message.
     */
    @Override
    public final int size() {
        return reportedSize();
    }

    @Override
    public void setHeaders(List<String> headers) throws MessageException {
        // A null or empty list is ignored, even on a locked message.
        if (headers != null && !headers.isEmpty()) {
            // User headers can be set only once. This is checked before the lock check, so a
            // locked message that already has user headers reports "Headers already set".
            if (hasUserHeaders()) throw new MessageException("Headers already set");
            if (isLocked()) throw new MessageException("Message is locked");
            setUserHeaders(headers);
        }
    }

    @Override
    public final void setHeaders(String... headers) throws MessageException {
        // A null array makes Arrays.asList throw NullPointerException before the null check in
        // setHeaders(List).
        final List<String> h = Arrays.asList(headers);
        setHeaders(h);
    }
}
