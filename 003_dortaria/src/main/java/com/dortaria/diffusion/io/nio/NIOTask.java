package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.IOConfig;
import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.io.EOFException;
import java.nio.channels.SelectionKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ====FOR INTERNAL USE ONLY - YOU SHOULD NEVER USE THIS CLASS====
 *
 * <p>
 * Client tasks are used to handle input read from the Acceptor input stream.
 * </p>
 *
 */
public final class NIOTask implements RunnableTask {

    // == Constants =========================================================

    /**
     * Logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(NIOTask.class);

    // == Fields ============================================================

    /**
     * Selector that owns this Task.
     */
    private final ReadSelector theAcceptor;

    /**
     * Selection key registered for this task.
     */
    private SelectionKey theSelectionKey;

    /**
     * Handler for this Task.
     */
    private NIOTaskHandler theHandler;

    /**
     * If true, this task is permanently closed.
     */
    private volatile boolean thisIsClosed = false;

    /**
     * True if the connection is still being established.
     */
    private volatile boolean thisIsConnecting = true;

    /**
     * Last time input was read.
     */
    private volatile long theLastInputTime;

    // == Construction =====================================================

    /**
     * Create a new Task.
     *
     * @param acceptor
     *            Acceptor that owns this Task.
     * @param handler
     *            Handler for this ChannelTask.
     * @throws NIOException
     *             If handler or acceptor is null.
     */
    public NIOTask(ReadSelector acceptor, NIOTaskHandler handler) throws NIOException {
        // The acceptor is checked before any field is set, so a null acceptor fails before the
        // handler is bound to this task.
        if (acceptor == null) {
            throw new NIOException("No acceptor specified");
        }

        theAcceptor = acceptor;
        // Starts the connection timeout clock at creation, so checkIfConnecting measures from here
        // until the first read.
        theLastInputTime = System.currentTimeMillis();

        if (handler == null) {
            throw new NIOException("No handler specified");
        } else {
            // setHandler also calls handler.setTask(this), so the handler is bound only once both
            // arguments are known to be non-null.
            setHandler(handler);
        }
    }

    // == Other Public methods =============================================

    /**
     * Set the current handler for this task.
     *
     * This method is synchronized on the task so that the connection check
     * doesn't see a handler that is only partly switched.
     *
     * @param handler
     *            New Handler for this task.
     */
    private synchronized void setHandler(NIOTaskHandler handler) {
        theHandler = handler;
        // The connecting state follows each new handler, so switching to a handler that is already
        // connected ends the connection timeout.
        thisIsConnecting = handler.isConnecting();
        theHandler.setTask(this);
    }

    /**
     * Return the selector(acceptor) that created this task.
     *
     * @return the acceptor that created this task.
     */
    public ReadSelector getAcceptor() {
        return theAcceptor;
    }

    /**
     * Set the task selectionKey.
     *
     * @param key
     *            SelectionKey for this task.
     */
    void setSelectionKey(SelectionKey key) {
        theSelectionKey = key;
    }

    /**
     * Return the SelectionKey currently associated with this Task.
     *
     * @return The SelectionKey for this Task.
     */
    SelectionKey getSelectionKey() {
        return theSelectionKey;
    }

    /**
     * Return the NIOBufferedChannel used by this task.
     *
     * @return Channel used by this ChannelTask.
     */
    NIOBufferedChannel getChannel() {
        return theHandler.getChannel();
    }

    // == NIOTask methods ========================================================

    /**
     * Process input read from the BufferedChannel.
     */
    @Override
    public void run() {
        //The input is passed through each task handler in turn -
        //if a task handler requests a switch, the next task handler is used
        //to handle the remaining input.
        try {
            // A closed task ignores any run still queued in the thread pool.
            if (thisIsClosed) {
                return;
            }

            NIOBufferedChannel channel = theHandler.getChannel();

            //Read the available input from the channel.
            ReadResult result;
            result = channel.read();
            if (result.bytesRead()) {

                // While connecting, every read restarts the timeout. Once connected, the input
                // time is no longer updated.
                if (thisIsConnecting) {
                    theLastInputTime = System.currentTimeMillis();
                }

                //Flip ready to read...
                channel.flipInputBuffer();

                if (LOG.isTraceEnabled()) {
                    LOG.trace("'{}:' : entered - first handler='{}'", this, theHandler);
                }

                //Handle the input - starting with the current handler.
                //Note: A null control is the same as calling close.
                NIOTaskControl control;
                // Handlers run in turn on this thread for as long as the control reenters. If the
                // control neither reenters nor resumes, the run ends and reads stay disabled until
                // resumeSelection is called elsewhere.
                do {
                    control = theHandler.handleInput();
                    // Per the handleInput contract, a null control closes the task exactly as
                    // close() does.
                    if (control == null) {
                        close();
                        return;
                    }

                    //If the handler has been switched, start using the new handler:
                    if (control.hasNewHandler()) {
                        final NIOTaskHandler nextHandler = control.getNextHandler();
                        // A switch to a null handler is treated as a request to close.
                        if (nextHandler == null) {
                            close();
                            return;
                        } else {
                            // The new handler is bound before the acceptor is told, so
                            // handlerSwitched sees the task already using it.
                            setHandler(nextHandler);

                            //Inform the acceptor that the handler has been switched over.
                            theAcceptor.handlerSwitched(this, nextHandler);
                        }
                    }

                    //If the handler requests to resume selection:
                    if (control.resumesSelection()) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("'{}': : Resuming selection", this);
                        }
                        // Resuming always ends the run. NIOTaskControl never sets both reenter and
                        // resume, so this cannot skip a requested reentry.
                        resumeSelection();
                        return;
                    }

                    //If the handler has requested that it handle it's input immediately:
                } while (control.reenters());

                //Note that this implies that the handler suspends.

            } else {
                //No more input to read...
                if (result.isEOF()) {
                    //Let the handler do anything necessary for a quick disconnect.
                    theHandler.handleEOF();
                    // The EOF cause reaches taskClosed as a MessageChannelException, unless an
                    // HTTP channel suppresses it.
                    close(new EOFException("EOF"));
                }
            }

        } catch (Throwable ex) {
            // Any throwable from reading or from a handler closes the task, with that throwable as
            // the cause.
            close(ex);
        }
    }

    /**
     * Re-enable interestOps on the SelectionKey for the currently bound
     * task handler.
     */
    public void resumeSelection() {
        //The selection key may not be available yet if the handler calls
        //this without a queued read (e.g. for the connection handlers) if
        //it hasn't been set in the selector thread yet, so only call this
        //if set:
        final SelectionKey selectionKey = theSelectionKey;
        // The key is read into a local once, so the null check and the call use the same value.
        if (selectionKey != null) {
          theAcceptor.resumeSelection(selectionKey);
        }
    }

    /**
     * Return true if the connection is still being established.
     * This means that within the connection timeout of the task being created,
     * no data has been received. Each time data is received, the timer is reset.
     *
     * @return True if the connection is still being established.
     *
     * @exception MessageChannelException
     *            If a timeout occurs.
     */
    synchronized boolean checkIfConnecting() throws MessageChannelException {
        if (thisIsConnecting) {
            NIOTaskHandler handler = theHandler;
            // The handler is null once the task is closed. A handler that reports it is connected
            // ends the connecting state for good, because only setHandler sets it again.
            if ((handler != null) && handler.isConnecting()) {
                thisIsConnecting = handler.isConnecting();
                if (thisIsConnecting) {
                    //Check if our connection timeout has expired...
                    final long timeSinceLastInput = System.currentTimeMillis() - theLastInputTime;
                    // The timeout is in milliseconds, since it is compared with a difference of
                    // currentTimeMillis values.
                    long timeout = IOConfig.CONNECTION_TIMEOUT;
                    //Note: accept handler has to wait for initialization.
                    if (handler.isAcceptor()) {
                        // Acceptor handlers always get 60000 ms (60 s), whatever the configured
                        // timeout.
                        timeout = 60000;
                    }

                    // The test is strictly greater. With a 60000 ms timeout and the last input at
                    // 0, a check at 60000 is still connecting, and one at 60001 times out.
                    if (timeSinceLastInput > timeout) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Timeout '{}'>", timeout);
                        }

                        //Note: Call the handlerConnectionTimeout first because it
                        //could influence whether or not termination should occur
                        //in the close() method.
                        handler.handleConnectionTimeout();
                        // The flag is cleared before close, so repeated checks return false
                        // instead of timing out again.
                        thisIsConnecting = false;

                        close();

                        // The throw comes after close, so the task is already closed when the
                        // caller sees the timeout. The handler's taskClosed received null, not
                        // this exception.
                        throw new MessageChannelException("Task connection timed out",
                                                          MessageChannelClosedReason.CONNECTION_TIMEOUT);
                    }
                }
            } else {
                thisIsConnecting = false;
            }
        }
        return thisIsConnecting;
    }

    /**
     * Close the current connection. @see close(Throwable)
     *
     * @return True if the connection was closed.
     */
    public boolean close() {
        return close(null);
    }

    /**
     * Inform the handler that this task is closing, and
     * indicate if it did really close.
     *
     * @param cause
     *            Exception to indicate why the task is
     *            closing or null if no exception.
     *
     * @return True if the task was closed.
     */
    public boolean close(Throwable cause) {
        // Only the first close does any work. Later calls return false with no side effects.
        synchronized (this) {
            if (thisIsClosed) {
                return false;
            }

            thisIsClosed = true;
        }
        // Unregistering removes the task from the acceptor's map and queues its removal from the
        // selector.
        theAcceptor.unregisterConnection(this);

        //We use a local variable so we can clear ref's.
        final NIOTaskHandler handler = theHandler;

        NIOBufferedChannel channel = null;
        if (theHandler != null) {
          //Get copy of channel so we don't have to synchronize and
          //let handler clean up the channel.
          channel = handler.getChannel();
        }

        MessageChannelException mcException = null;

        if (cause == null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("'{}': : Closing", this);
            }
        } else {
            // With no channel, the exception is always logged, because the HTTP suppression check
            // is not applied.
            mcException = logClosingException(cause, channel != null ? channel.isHTTPChannel() : false);
        }

        // The handler is told of the close only when it has a channel.
        if (channel != null) {
            //Close the channel.
            try {
                // Failures closing the channel are ignored, so that taskClosed still runs.
                channel.close();
            } catch (Throwable ignore) {
            }

            //Let the handler clean up...
            handler.taskClosed(mcException);
        }
        // With the handler cleared, toString falls back to the hash code and checkIfConnecting
        // sees no handler.
        theHandler = null;

        return true;
    }

    /**
     * Log the exception for an aborted connection.
     * Note: We don't log HTTP exceptions if they should be suppressed.
     *
     * @param exception
     *            The exception being logged.
     * @param httpChannel
     *            If true, the exception shouldn't be logged if we can
     *            use the HTTPConstants to check it's ok.
     * @return The exception that was logged or null if it was suppressed.
     */
    private MessageChannelException logClosingException(Throwable exception, boolean httpChannel) {
        // The exception is logged and returned unless this is an HTTP channel and HTTPConstants
        // accepts the exception. A suppressed exception gives taskClosed a null.
        if (!httpChannel || !HTTPConstants.isAcceptableException(exception)) {
            MessageChannelException mcException;

            if (exception instanceof MessageChannelException) {
                mcException = (MessageChannelException)exception;
            } else {
                // Any other throwable is wrapped with reason UNEXPECTED_ERROR.
                mcException = new MessageChannelException(null,
                                                          exception,
                                                          MessageChannelClosedReason.UNEXPECTED_ERROR);
            }

            mcException.log(this.toString());

            return mcException;
        }

        return null;
    }

    /**
     * Determines if the task is closed.
     *
     * @return True if the task is closed.
     */
    public boolean isClosed() {
        return thisIsClosed;
    }

    /**
     * Provide a descriptive understanding of this Task.
     *
     * @return String describing this Task.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(20);
        builder.append(getClass().getSimpleName());

        final NIOTaskHandler handler = theHandler;
        // For example, a channel printing "TCPChannel [stuff]" gives "NIOTask[stuff]".
        if ((handler != null) && (handler.getChannel() != null)) {
            final String tmp = getChannel().toString();
            //TCPChannel -> toString() = "TCPChannel [stuff]"
            final int index = tmp.indexOf("[");
            if (index != -1) {
                //Only add the interesting part...
                builder.append(tmp.substring(index));
            } else {
                //Maybe this doesn't follow the convention but we can still cope...
                builder.append(tmp);
            }
        } else {
            //Add the hash code of this task.
            //We override toString() but it's useful to also
            //have the ref to distinguish different tasks
            //in the logs.
            builder.append("@");
            // Used once the task is closed or has no channel, so that tasks can still be told
            // apart in logs.
            builder.append(hashCode());
        }

        return builder.toString();
    }

}
