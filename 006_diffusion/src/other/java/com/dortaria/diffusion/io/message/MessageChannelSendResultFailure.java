package com.dortaria.diffusion.io.message;

import net.jcip.annotations.Immutable;

/**
 * Represents a failure outcome for a send of messages
 */
@Immutable
public final class MessageChannelSendResultFailure implements MessageChannelSendResult
{
    private final MessageChannelClosedReason theReason;
    private final Throwable theCause;

    /**
     * Constructor
     *
     * @param reason why the channel was closed
     * @param cause an exception that we believe caused the failure
     */
    public MessageChannelSendResultFailure(MessageChannelClosedReason reason, Throwable cause)
    {
        // Neither argument is checked, so either may be null and is returned as given.
        this.theReason = reason;
        this.theCause = cause;
    }

    /**
     * Indicates a success result
     *
     * @return number of messages sent
     */
    @Override
    public int getNumberOfMessagesSent()
    {
        // A failure always counts as zero messages sent, and getNumberOfBytesWritten likewise
        // always reports zero.
        return 0;
    }

    /**
     * Indicates a success result
     *
     * @return number of bytes written
     */
    @Override
    public int getNumberOfBytesWritten()
    {
        return 0;
    }

    /**
     * Indicates a failure result
     *
     * @return {@code true} if it failed
     */
    @Override
    public boolean hasFailed()
    {
        return true;
    }

    /**
     * Indicates a failure - return the reason for the failure
     *
     * @return failure cause, or {@code null} if successful
     */
    @Override
    public Throwable getFailureCause()
    {
        return theCause;
    }

    /**
     * Indicates a failure - return the reason for close
     *
     * @return reason, or {@code null} if successful
     */
    @Override
    public MessageChannelClosedReason getCloseReason()
    {
        return theReason;
    }

    @Override
    public boolean hasMore() {
        // A failure never reports more pending messages and is never partial. Only the close
        // reason and cause carry information.
        return false;
    }

    @Override
    public boolean isPartial() {
        return false;
    }
}
