package com.dortaria.diffusion.io.message;

import java.util.List;

/**
 * Represents a partial MessageChannel send.
 */

public class MessageChannelSendResultPartial implements MessageChannelSendResult {

  private final int bytesToWrite;
  /**
   * The list is kept by reference, not copied. Caller changes show through getMessagesDequeued and
   * getNumberOfMessagesSent.
   */
  private final List<ChannelMessage> messagesDequeued;
  private final boolean abort;
  private final boolean hasMore;
  /**
   * The units of startedAt are not checked here. The value is stored and returned as given.
   */
  private final long startedAt;

  /**
   * MessageChannelSendResultPartial constructor.
   *
   * @param bytesToWrite  number of bytes that should be written.
   * @param messagesDequeued  list of messages that are to write.
   * @param abort  true if an abort has been requested.
   * @param hasMore  true if more messages are available to be sent
   * @param startedAt  the time at which the send started
   */

  public MessageChannelSendResultPartial(int bytesToWrite,
                              List<ChannelMessage> messagesDequeued,
                              boolean abort,
                              boolean hasMore,
                              long startedAt) {
    this.bytesToWrite = bytesToWrite;
    this.messagesDequeued = messagesDequeued;
    this.abort = abort;
    this.hasMore = hasMore;
    this.startedAt=startedAt;
  }

  /**
   * {@inheritDoc}
   * @return false
   */
  @Override
  public boolean closeRequested() {

    // A partial write neither closes nor fails. An abort is reported through isAbortRequested, not
    // through closeRequested.
    return false;
  }

  /**
   * {@inheritDoc}
   * @return null
   */
  @Override
  public MessageChannelClosedReason getCloseReason() {

    return null;
  }

  /**
   * {@inheritDoc}
   * This value is undefined if the send operation failed.
   * @return the number of messages sent
   */
  @Override
  public int getNumberOfMessagesSent() {

    // Counts messages dequeued for this send, not ones confirmed written. A null list makes this
    // throw NullPointerException.
    return getMessagesDequeued().size();
  }

  /**
   * {@inheritDoc}
   * @return The number of bytes to write to later to the channel.
   */
  @Override
  public int getNumberOfBytesWritten() {

    // Despite the name, this is the byte count still to be written once space is available, not
    // bytes already written.
    return bytesToWrite;
  }

  /**
   * {@inheritDoc}
   * @return true if more messages are available to be sent
   */
  @Override
  public boolean hasMore( ) {

    return hasMore;
  }

  /**
   * {@inheritDoc}
   * A partial write is not a failure.
   * @return False
   */
  @Override
  public boolean hasFailed() {
    return false;
  }

  /**
   * {@inheritDoc}
   * @return null as there was no failure.
   */
  @Override
  public Throwable getFailureCause() {
    return null;
  }

  /**
   * {@inheritDoc}
   * @return true because this is a partial result.
   */
  @Override
  public boolean isPartial() {
    return true;
  }

  /**
   * Gets the ChannelMessages that were dequeued before the send.
   *
   * @return  the ChannelMessages list.
   */
  public List<ChannelMessage> getMessagesDequeued() {
    return messagesDequeued;
  }

  /**
   * Check if an abort has been requested.
   *
   * @return true if an abort has been requested.
   */
  public boolean isAbortRequested() { return abort; }

	public long getStartedAt() {
		return startedAt;
	}

}
