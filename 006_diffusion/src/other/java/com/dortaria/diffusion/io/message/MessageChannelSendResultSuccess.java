package com.dortaria.diffusion.io.message;

import net.jcip.annotations.Immutable;

/**
 * Represents a success outcome for a send of messages to the client
 */
@Immutable
public final class MessageChannelSendResultSuccess implements MessageChannelSendResult
{
    private final int theNumberOfMessagesSent;
    private final int theNumberOfBytesWritten;
    private final boolean thisHasMore;

    /**
     * Constructor
     *
     * @param numberOfMessagesSent the number of messages sent
     * @param numberOfBytesWritten the number of bytes written
     * @param hasMore whether the feeder has more messages
     */
    public MessageChannelSendResultSuccess(int numberOfMessagesSent, int numberOfBytesWritten, boolean hasMore)
    {
        // Values are stored unchecked, so zero or negative counts are kept as given.
        this.theNumberOfMessagesSent = numberOfMessagesSent;
        this.theNumberOfBytesWritten = numberOfBytesWritten;
        this.thisHasMore = hasMore;
    }

    /**
     * Indicates a success result
     *
     * @return number of messages sent
     */
    @Override
    public int getNumberOfMessagesSent()
    {
        return theNumberOfMessagesSent;
    }

    /**
     * Indicates a success result
     *
     * @return number of bytes written
     */
    @Override
    public int getNumberOfBytesWritten()
    {
        return theNumberOfBytesWritten;
    }

    /**
     * Indicates a failure result
     *
     * @return {@code true} if it failed
     */
    @Override
    public boolean hasFailed()
    {
        // A success never fails, so getFailureCause and getCloseReason always return null.
        return false;
    }

    /**
     * Indicates a failure - return the reason for the failure
     *
     * @return failure cause, or {@code null} if successful
     */
    @Override
    public Throwable getFailureCause()
    {
        return null;
    }

    /**
     * Indicates a failure - return the reason for close
     *
     * @return reason, or {@code null} if successful
     */
    @Override
    public MessageChannelClosedReason getCloseReason()
    {
        return null;
    }

    /**
     * Is there more messages in the feeder
     *
     * @return Boolean
     */
    @Override
    public boolean hasMore() {
        // Along with the two counts, this flag is the only part that varies. True means the feeder
        // still had messages after this send.
        return thisHasMore;
    }

    @Override
    public boolean isPartial() {
        // Never partial here. Partial writes use MessageChannelSendResultPartial, which also
        // carries the dequeued messages and the start time.
        return false;
    }
}
