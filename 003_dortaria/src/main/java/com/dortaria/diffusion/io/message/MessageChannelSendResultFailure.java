package com.dortaria.diffusion.io.message;

/**
 * Represents the result of sending of a batch of messages to a channel on a failure scenario.
 */

public final class MessageChannelSendResultFailure implements MessageChannelSendResult {
  

  /**
   * Both values are stored as given. If reason is null, getCloseReason returns null even though
   * closeRequested is always true.
   */
  private final MessageChannelClosedReason theReason;
  private final Throwable theCause;

  /**
   * Create a Send result for a fatal (channel-close) outcome of a send to a channel.
   * 
   * @param reason value of the channel close reason to be associated with this result.
   * @param cause the cause to be associated with this result.
   */
  public MessageChannelSendResultFailure(MessageChannelClosedReason reason, Throwable cause) {
    theReason = reason;
    theCause = cause;
  }
  
  /**
   * {@inheritDoc}
   * @return Zero, because the send failed.
   */
  @Override
  public int getNumberOfMessagesSent() {
    // Counts are always zero for a failure, whatever was actually written before it failed.
    return 0;
  }

  /**
   * {@inheritDoc}
   * @return Zero, because the send failed.
   */
  @Override
  public int getNumberOfBytesWritten() {
    return 0;
  }

  /**
   * {@inheritDoc}
   * @return true
   */
  @Override
  public boolean hasFailed() {
    return true;
  }

  /**
   * {@inheritDoc}
   * @return the cause specified on construction.
   */
  @Override
  public Throwable getFailureCause() {
    return theCause;
  }

  /**
   * {@inheritDoc}
   * @return true
   */
  @Override
  public boolean closeRequested() {
    // A failure always asks for the channel to be closed, using the reason given at construction.
    return true;
  }

  /**
   * {@inheritDoc}
   * @return the channel close reason specified on construction.
   */
  @Override
  public MessageChannelClosedReason getCloseReason() {
    return theReason;
  }

  /**
   * {@inheritDoc}
   * @return false
   */
  @Override
  public boolean hasMore() {
    // Nothing more is offered after a failure, so a send loop driven by hasMore stops here.
    return  false;
  }

  /**
   * {@inheritDoc}
   * @return false
   */ 
  @Override
  public boolean isPartial() {
     return false;
  }

}
