package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.nio.acceptor.Acceptor;

import java.nio.channels.SelectionKey;

/**
 * Abstract base class for an NIO connection. Delegates reading and processing
 * of the channel to a connection runner.
 */
public abstract class NIOConnectionImpl implements NIOConnection {

    private Acceptor theAcceptor;
    private NIOConnectionChannel theChannel;
    private SelectionKey theSelectionKey;
    /**
     * Null until setRunner is called; isConnecting treats that state as still connecting.
     */
    private NIOConnectionRunner theRunner;
    private long theStartTime;
    private LogWriter theLogger;

    /**
     * constructor.
     *
     * @param acceptor
     *            acceptor for this connection
     * @param channel
     *            the channel
     * @throws ConnectionException
     *             if there is an error setting up
     */
    public NIOConnectionImpl(final Acceptor acceptor,
        final NIOConnectionChannel channel) throws ConnectionException {

        theAcceptor = acceptor;
        // Fixed at construction and never updated, so it gives the connection's age from creation.
        theStartTime = TimeService.getCurrentTimeMillis();
        theLogger = Logs.createLogger(this.getClass());
        theChannel = channel;
    }

    /**
     * @return Returns the channel.
     */
    @Override
    public final NIOConnectionChannel getChannel() {
        return theChannel;
    }

    /**
     * Allow extending classes to access the logger.
     * @return the logger
     */
    protected final LogWriter getLogger() {
        return theLogger;
    }


    @Override
    public void initialise() throws ConnectionException {
    }

    /**
     * @return Returns the acceptor.
     */
    @Override
    public final Acceptor getAcceptor() {
        return theAcceptor;
    }

    /**
     * sets the runner.
     *
     * @param runner
     *            the connection runner to be set
     */
    public final void setRunner(final NIOConnectionRunner runner) {
        theRunner = runner;
    }

    /**
     * @return the connection runner.
     */
    public final NIOConnectionRunner getRunner() {
        return theRunner;
    }

    @Override
    public final long getStartTimeMillis() {
        return theStartTime;
    }

    @Override
    public final void setSelectionKey(final SelectionKey key) {
        theSelectionKey = key;
    }

    @Override
    public final SelectionKey getSelectionKey() {
        return theSelectionKey;
    }

    @Override
    public final boolean isConnecting() {
        if (theRunner != null) {
            return theRunner.isConnecting();
        } else {
            // A connection with no runner yet is treated as still connecting.
            return true;
        }
    }

    /**
     * removes this connection from the acceptor.
     */
    public final void unregister() {
        getAcceptor().unregister(this);
    }

    @Override
    public final void run() {
        // execute catches every Throwable, so selection is always resumed after a read unless the
        // runner is null.
        theRunner.execute();
        // Selection resumes only after the read and its processing have finished.
        theAcceptor.resumeSelection(theSelectionKey);
    }
}
