package com.dortaria.diffusion.io.message;

import java.util.List;

/**
 * An Partial success write result.
 */
public class MessageChannelSendResultPartial implements MessageChannelSendResult {

	private final int bytesToWrite;
	/**
	 * The list is stored as given, not copied, so later changes by the caller show here.
	 */
	private final List<ChannelMessage> messagesDequeued;
	private final boolean abort;
	private final boolean hasMore;
    private final long startedAt;

	/**
	 * Create.
	 *
	 * @param bytesToWrite the number of bytes to write
	 * @param messagesDequeued the messages taken from the feeder
	 * @param abort whether an abort was requested
     * @param hasMore whether the feeder has more messages
     * @param startedAt when the write was started
	 */
	public MessageChannelSendResultPartial(int bytesToWrite, List<ChannelMessage> messagesDequeued, boolean abort,
                                           boolean hasMore, long startedAt) {
        this.bytesToWrite = bytesToWrite;
		this.messagesDequeued = messagesDequeued;
		this.abort = abort;
		this.hasMore = hasMore;
        this.startedAt = startedAt;
    }

    @Override
    public boolean isPartial() {
        return true;
    }

	@Override
	public MessageChannelClosedReason getCloseReason() {
		return null;
	}

	@Override
	public int getNumberOfMessagesSent() {
		// Counts the messages taken from the feeder; for example, three dequeued gives 3. A null
		// list makes this throw NullPointerException.
		return getMessagesDequeued().size();
	}

	@Override
	public int getNumberOfBytesWritten() {
		// Returns the bytes-to-write value passed at construction, unchanged.
		return bytesToWrite;
	}

	@Override
	public boolean hasMore() {
		return hasMore;
	}

	@Override
	public boolean hasFailed() {
		// A partial write is never a failure, so the cause and close reason are always null.
		return false;
	}

	@Override
	public Throwable getFailureCause() {
		return null;
	}

	/**
	 * @return the messagesDequeued
	 */
	public List<ChannelMessage> getMessagesDequeued() {
		return messagesDequeued;
	}

	/**
	 * @return the abort
	 */
	public boolean isAbortRequested() {
		return abort;
	}


    public long getStartedAt() {
        return startedAt;
    }


}
