package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.message.MessageChannelException;

/**
 * Base class for tasks that handle input from an {@link NIOBufferedChannel}.
 * <p>
 * The methods should be overridden as necessary to implement the desired functionality.
 */
public abstract class BaseNIOTaskHandler implements NIOTaskHandler {
	private NIOTask theTask;
	/**
	 * Volatile so that a channel set on one thread is seen by the thread calling handleInput.
	 */
	private volatile NIOBufferedChannel theChannel;
	private boolean thisIsClosed=false;
	private final long theStartTime;
	
	public BaseNIOTaskHandler() {
		// Wall-clock milliseconds at construction, so it is not monotonic across clock changes.
		theStartTime=System.currentTimeMillis(); 
	}
	
	public BaseNIOTaskHandler(NIOBufferedChannel channel) {
		this();
		setChannel(channel);
	}
	
	/**
	 * Returns true if this handler accepts an in-bound connection (i.e. acts as a server).
	 * 
	 * @return true if the accepting end of a connection; false otherwise.
	 */
	@Override
	public boolean isAcceptor() {
		return false;
	}
	
	@Override
	public final NIOTask getTask() {
		return theTask;
	}
	
	@Override
	public final void setTask(NIOTask task) {
		theTask=task;
	}
	
	public final void setChannel(NIOBufferedChannel channel) {
		theChannel=channel;
	}

	@Override
	public final NIOBufferedChannel getChannel() {
		return theChannel;
	}
	
	public final long getStartTime() {
		return theStartTime;
	}

	@Override
	public final NIOTaskControl handleInput() throws MessageChannelException {
		// Read once into a local so the null check and the call use the same channel even if
		// setChannel runs concurrently.
		NIOBufferedChannel c=theChannel;
		if (c!=null) {
			return handleInputBuffer(c);
		}

		// Returns null when no channel has been set, and no input is handled.
		return null;
	}
	
	protected abstract NIOTaskControl handleInputBuffer(NIOBufferedChannel channel) throws MessageChannelException;   

	@Override
	public void taskClosed(MessageChannelException cause) {
		thisIsClosed=true;
	}
	@Override
	public final boolean isClosed() {
		return thisIsClosed;
	}

	/**
	 * Convert this object to a string that is prettify-able for humans.
	 * This uses {@link Object#toString} and removes any package names before the class names.
	 * 
	 * @return A human-friendly string representation of this class.
	 */
	@Override
	public String toString() {
		String name=super.toString();
		// Strips the package, e.g. "com.example.MyHandler@1a2b" becomes "MyHandler@1a2b". A name
		// with no dot is returned unchanged.
		int i=name.lastIndexOf('.');
		if (i!=-1) {
			name=name.substring(i+1);
		}
		return name;
	}

}
