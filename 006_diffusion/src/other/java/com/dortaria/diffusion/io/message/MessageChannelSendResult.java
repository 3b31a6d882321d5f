package com.dortaria.diffusion.io.message;

/**
 * The result of a send has 2 modes:
 *
 * <ul>
 * <li>Success - number of messages / bytes written</li>
 * <li>Failure - connection dropped, with an exception and a reason</li>
 * </ul>
 *
 */
public interface MessageChannelSendResult
{

    /**
     * Indicates a success result.
     *
     * @return number of messages sent
     */
    public int getNumberOfMessagesSent();

    /**
     * Indicates a success result
     *
     * @return number of bytes written
     */
    public int getNumberOfBytesWritten();

    /**
     * Is there more messages in the feeder
     *
     * @return Boolean
     */
    public boolean hasMore();

    /**
     * Indicates a failure result
     *
     * @return {@code true} if failed
     */
    public boolean hasFailed();

    /**
     * Indicates a failure - return the reason for the failure
     *
     * @return failure exception, or {@code null} if successful
     */
    public Throwable getFailureCause();

    /**
     * Indicates a failure - return the reason for close
     *
     * @return reason   , or {@code null} if successful
     */
    public MessageChannelClosedReason getCloseReason();

    /**
     * Is this result representing a partial write?
     *
     * @return true if partial write
     */
    public boolean isPartial();
}
