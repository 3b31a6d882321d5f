package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.message.MessageChannelException;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * <p>
 * Handler for the processing of input for Tasks.
 * </p>
 *
 */
public interface NIOTaskHandler {

    /**
     * Return the task associated with this task handler.
     *
     * @return Task associated with this task handler.
     */
    public NIOTask getTask();

    /**
     * Return the channel used by this Task.
     *
     * Note: This may return a null channel.
     *
     * @return Channel that owns the task or null if no channel set yet.
     */
    public NIOBufferedChannel getChannel();

    /**
     * Process input read from the BufferedChannel.
     * If null is returned, the task will be closed as if close has been called immediately.
     *
     * @return null if the calling task should be closed, otherwise,
     * a control object indicating how to proceed with the current task.
     *
     * @throws MessageChannelException If the handler needs to close the task.
     */
    public NIOTaskControl handleInput() throws MessageChannelException;

    /**
     * Called when the end of stream has been reached.
     * This allows the handler to prepare for the channel being closed before the task is actually closed.
     * This will only be called if no input was read before EOF was reached.
     */
    public void handleEOF();

    /**
     * Called when the task has been closed.
     *
     * @param exception Exception used to terminate this task or null if no exception.
     */
    public void taskClosed(MessageChannelException exception);

    /**
     * Returns true if the handler is closed.
     *
     * @return True if the handler is closed.
     */
    public boolean isClosed();

    /**
     * Return true if this handler is still authenticating the connection.
     *
     * @return True if this handler is still authenticating the connection.
     */
    public boolean isConnecting();

    /**
     * This handler should be connected but has timed out so it has to be closed.
     * Called just before the task is closed.
     */
    public void handleConnectionTimeout();

    /**
     * Set up the handler with the task that will drive it.
     * Called when the handler is set on a task so that the handler knows about its
     * connected task.
     *
     * @param task Task to bind to the handler.
     */
    public void setTask(NIOTask task);

    /**
     * Return true if the task handler is an Acceptor.
     *
     * @return True if the task handler is an Acceptor.
     */
    boolean isAcceptor();

}
