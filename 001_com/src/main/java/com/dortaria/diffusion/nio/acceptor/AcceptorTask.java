/*
 * Acts as the first attachment of an accepted channel; a pool thread runs it when the channel is
 * readable, reads the first data and picks the handler that takes over the key. A policy request
 * is answered directly. On an acceptor that handles HTTP, a first byte of 'G' or 'P' hands the key
 * to an HTTPAcceptorRunner. Otherwise the acceptor builds its own connection, attaches it and
 * resumes reading. Until data arrives the task sits in the acceptor's connecting list, where the
 * timeout scan may close it.
 */
package com.dortaria.diffusion.nio.acceptor;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.InboundConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.http.HTTPAcceptorRunner;
import com.dortaria.diffusion.nio.NIOConnection;
import com.dortaria.diffusion.nio.NIOInboundConnection;
import com.dortaria.diffusion.nio.PolicyRequestHandler;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public class AcceptorTask implements NIOConnection {
    private final Acceptor theAcceptor;

    private final NIOConnectionChannel theChannel;

    private SelectionKey theSelectionKey;

    /**
     * Set in initialise; the acceptor compares it with the connection timeout.
     */
    private long theStartTimeMillis;

    
    public AcceptorTask(final Acceptor acceptor,
                           final NIOConnectionChannel wrapper) {
        theAcceptor = acceptor;
        theChannel = wrapper;
    }

    public void initialise() throws ConnectionException {
        theStartTimeMillis = TimeService.getCurrentTimeMillis();
        theAcceptor.conditionSocket(theChannel.getSocketChannel());
    }

    public Acceptor getAcceptor() {
        return theAcceptor;
    }

    public NIOConnectionChannel getChannel() {
        return theChannel;
    }

    public SelectionKey getSelectionKey() {
        return theSelectionKey;
    }

    public long getStartTimeMillis() {
        return theStartTimeMillis;
    }

    /**
     * The key is cancelled later by the selector thread through unregister, while the channel is
     * closed at once.
     */
    public void handleConnectionTimeout() {
        getAcceptor().unregister(this);
        theChannel.close();
        
        theAcceptor.getLogger().warning(
            "Acceptor " + theAcceptor + " connection timed out");
        
    }

    /**
     * Reached from run at end of stream, or from the run loop for an invalid key; on HTTP
     * acceptors it is logged only at finest.
     */
    public void handleEOF() {
        theChannel.close();
        if (theAcceptor.handlesHTTP()) {
            theAcceptor.getLogger().finest(
                theAcceptor + " connection not completed - EOF"
                    + " - probably timeout");
        } else {
            theAcceptor.getLogger().warning(
                theAcceptor + " connection not completed - EOF");
        }
    }

    public void handleException(Throwable ex) {
        theChannel.close();
        theAcceptor
            .getLogger()
            .warning(
                "Acceptor "
                    + theAcceptor
                    + " connection exception ["
                    + theChannel.getRemoteAddress()
                    + "]",
                new InboundConnectionException(theChannel,
                                         "Connection Failed", ex));
    }

    /**
     * Always true, so the timeout scan keeps the task until processBuffer removes it.
     */
    public boolean isConnecting() {
        return true;
    }

    /**
     * Synchronized so that a key set or cleared by the selector thread is seen by processBuffer,
     * which reads it under the same lock.
     */
    public synchronized void setSelectionKey(final SelectionKey key) {
        theSelectionKey = key;
    }

    public void run() {
        try {
            final int bytesRead = theChannel.read();
            
            // -1 means end of stream, 0 means nothing arrived, and any other count means data is
            // waiting in the input buffer.
            if (bytesRead == -1) {
                handleEOF();
            } else if (bytesRead != 0) {
                processBuffer();
            } else {
                // Nothing was read, so read interest is restored to wait for more data.
                theAcceptor.resumeSelection(theSelectionKey);
            }
        } catch (final Throwable ex) {
            handleException(ex);
        }
    }

	//CHECKSTYLE:OFF - Complexity and Nesting
    protected void processBuffer() {
        final ByteBuffer inputBuffer = theChannel.getInputBuffer();
        try {
            // Removed first, so once data has arrived the timeout no longer applies, whatever the
            // outcome.
            theAcceptor.removeConnectingConnection(this);
            
            // After the policy is written, selection is not resumed, so the key keeps no read
            // interest.
            if (theAcceptor.handlesPolicyRequests() &&
                PolicyRequestHandler.isPolicyRequestBuffer(inputBuffer)) {
                
                    theAcceptor.getPolicyRequestHandler().writePolicy(
                        theChannel);
                    return;
            }

            synchronized (this) {
                // A null key means AcceptorUnregisterRequest has already run, for example after a
                // timeout, so nothing is handed over.
                if (theSelectionKey != null) {
                    // Check to see if this an HTTP connection
                    if (theAcceptor.handlesHTTP()) {
                        // Absolute get(0) reads the first received byte without moving the
                        // position. A request beginning "GET " or "POST " starts with 'G' or 'P'.
                        final byte firstByte = inputBuffer.get(0);
                        if (firstByte == 'G' || firstByte == 'P') {
                            final HTTPAcceptorRunner task =
                                new HTTPAcceptorRunner(
                                    theAcceptor, theChannel);
                            task.setSelectionKey(theSelectionKey);
                            theSelectionKey.attach(task);
                            task.processBuffer();
                            return; //do not resume selection 
                            //as connection has been replaced in key
                        } 
                    }

                    final NIOInboundConnection connection =
                        theAcceptor.createConnection(theChannel);
                    connection.setSelectionKey(theSelectionKey);
                    // The new connection handles the data already read before it becomes the
                    // attachment. Read interest is then resumed, so later data goes to it and not
                    // to this task.
                    connection.processInitialBuffer();
                    theSelectionKey.attach(connection);
                    
                    theAcceptor.resumeSelection(theSelectionKey);
                }
            }
        } catch (final Throwable ex) {
            // Closing the channel also cancels its key.
            final LogWriter logger = theAcceptor.getLogger();
            if (logger.isWarningLogging()) {
                logger.warning("Failed to accept connection for "
                               + theAcceptor, ex);
            }
            try {
                theChannel.close();
            } catch (Exception ignore) {
            }
        }
    }
    //CHECKSTYLE:ON - Complexity and Nesting

}
