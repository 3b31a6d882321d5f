package com.dortaria.diffusion.io.message;

/**
 * Represents a successful MessageChannel send.
 */
public final class MessageChannelSendResultSuccess implements MessageChannelSendResult {

    /**
     * Fields are mutable so that one instance can be filled in through the setters after
     * construction.
     */
    private int theNumberOfMessagesSent;
    private int theNumberOfBytesWritten;
    private boolean thisHasMore=false;

	/**
	 * Starts as 0 messages, 0 bytes and no more to send.
	 */
	public MessageChannelSendResultSuccess() {
		
	}

	public MessageChannelSendResultSuccess(int messagesSent, int bytesWritten, boolean hasMore) {
		theNumberOfMessagesSent=messagesSent;
		theNumberOfBytesWritten=bytesWritten;
		thisHasMore=hasMore;
	}

	public MessageChannelSendResultSuccess(int messagesSent, int bytesWritten) {
	    // The two-argument form assumes nothing more is waiting to be sent.
	    this(messagesSent,bytesWritten,false);
    }

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#getNumberOfMessagesSent()
	 */
	@Override
	public int getNumberOfMessagesSent() {
		return theNumberOfMessagesSent;
	}

	public void setNumberOfMessagesSent(int number) {
		theNumberOfMessagesSent=number;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#getNumberOfBytesWritten()
	 */
	@Override
	public int getNumberOfBytesWritten() {
		return theNumberOfBytesWritten;
	}

	public void setNumberOfBytesWritten(int number) {
		theNumberOfBytesWritten=number;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#hasFailed()
	 */
	@Override
	public boolean hasFailed() {
		// A success never fails and never requests a close, so the cause and close reason are
		// always null.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#getFailureCause()
	 */
	@Override
	public Throwable getFailureCause() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#closeRequested()
	 */
	@Override
	public boolean closeRequested() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#getCloseReason()
	 */
	@Override
	public MessageChannelClosedReason getCloseReason() {
		return null;
	}

	/**
	 * Returns true if there are more messages available to be sent.
	 * @return true if there are more messages available, false otherwise.
	 */
	@Override
	public boolean hasMore() {
		return thisHasMore;
	}

	public void setHasMore(boolean hasMore) {
		thisHasMore=hasMore;
	}

  /* (non-Javadoc)
   * @see com.dortaria.diffusion.io.message.MessageChannelSendResult#isPartial()
   */
  @Override
  public boolean isPartial() {
     return false;
  }

}
