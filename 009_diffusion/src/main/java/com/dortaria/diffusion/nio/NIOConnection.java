package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.nio.acceptor.Acceptor;

import java.nio.channels.SelectionKey;

/**
 * Common interface for implementations of a RunnableTask that manages
 * connections over a {@link NIOConnectionChannel}. Specific to the use of NIO.
 * 
 */
public interface NIOConnection extends RunnableTask {
    /**
     * {@link Acceptor} accepting this connection
     */
    public Acceptor getAcceptor();

    /**
     * {@link NIOConnectionChannel} this logic manages
     */
    public NIOConnectionChannel getChannel();

    /**
     * Set the {@link SelectionKey}
     * 
     * @param selectionKey {@link SelectionKey} used to register this logic on a
     *        {@link java.nio.channels.Selector}
     */
    public void setSelectionKey(SelectionKey selectionKey);

    /**
     * @return the {@link SelectionKey} or <b>null</b> if not registered
     */
    public SelectionKey getSelectionKey();

    /**
     * @return the start time of the connection in millis
     */
    public long getStartTimeMillis();

    /**
     * Is this connection incomplete? i.e, is the initial {@link java.nio.channels.Selector}
     * associated with a key on which <b>OP_CONNECT</b> is set? This will only ever return
     * <b>true</b> for a client connection.
     * 
     * @return <b>true</b> if a client connection that is in the process of connecting.
     */
    public boolean isConnecting();

    /**
     * Notify the logic that a timeout has occurred when trying to connect
     */
    public void handleConnectionTimeout();

    /**
     * Handle an EOF
     */
    public void handleEOF();

    /**
     * Handle an exception
     */
    public void handleException(Throwable ex);

    /**
     * Notification that the thread is going to execute the task - i.e.
     * this is called by the thread that is going to run() the logic
     * 
     * @throws ConnectionException
     */
    public void initialise()
        throws ConnectionException;

}
