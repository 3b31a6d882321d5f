package com.dortaria.diffusion.api.internal.nio;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.internal.ConnectionController;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.nio.BufferMessageHandler;
import com.dortaria.diffusion.nio.BufferUnpacker;
import com.dortaria.diffusion.nio.BufferUnpackerImpl;
import com.dortaria.diffusion.nio.InternalOutputWriter;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Abstract base class for all NIO connection controllers. This class can be
 * internal or external and inbound or outbound.
 */
public abstract class NIOConnectionController implements ConnectionController, RunnableTask {

    private NIOConnectionHandler theConnectionHandler;
    private boolean thisIsConnected = false;
    /**
     * True only while close(true) writes the close request. This lets writeMessage pass after the
     * connected flag has been cleared.
     */
    private boolean thisIsClosing = false;
    private SelectionKey theSelectionKey; //The selection key associated with this controller
    private NIOConnectionChannel theChannel;
    private BufferUnpacker theBufferUnpacker;

    /**
     * Constructor.
     *
     * @param connectionHandler
     *            the connection handler for connection events.
     */
    public NIOConnectionController(NIOConnectionHandler connectionHandler) throws APIException {
        theConnectionHandler = connectionHandler;
        // The handler also receives every message unpacked from incoming data.
        theBufferUnpacker = createBufferUnpacker(connectionHandler);
    }

    /**
     * Retrieves the connection handler for connection events.
     *
     * @return the connection handler for connection events.
     */
    protected final NIOConnectionHandler getConnectionHandler() {
        return theConnectionHandler;
    }

    /**
     * Creates a buffer unpacker for this controller.
     *
     * @param messageHandler
     *            the BufferMessageHandler for unpacked messages.
     *
     * @return an instance of a BufferUnpacker.
     */
    protected final BufferUnpacker createBufferUnpacker(BufferMessageHandler messageHandler) {
        return new BufferUnpackerImpl(messageHandler);
    }

    /**
     * Retrieves the buffer unpacker.
     *
     * @return the buffer unpacker.
     */
    protected final BufferUnpacker getBufferUnpacker() {
        return theBufferUnpacker;
    }

    /**
     * Retrieves the connection channel for this controller's connection.
     *
     * @return the ConnectionChannel.
     */
    public final NIOConnectionChannel getChannel() {
        return theChannel;
    }

    /**
     * Creates a connection channel for this controller's connection.
     *
     * @param channel
     *            the SocketChannel for the connection.
     */
    final void createConnectionChannel(SocketChannel channel) throws DiffusionException {
        // The read buffer size is taken from the connection handler.
        theChannel = new NIOConnectionChannel(channel, theConnectionHandler.getInputBufferSize());
    }

    /**
     * Determines if this controller is connected.
     *
     * @return true if the connection is connected.
     */
    public final boolean isConnected() {
        return thisIsConnected;
    }

    /**
     * Determines if the connection is in the process of closing down.
     *
     * @return true if the connection is closing.
     */
    public final boolean isClosing() {
        return thisIsClosing;
    }

    /**
     * Sets the connection to be connected.
     *
     * @param connected
     *            on-off switch.
     */
    final void setConnected(boolean connected) {
        thisIsConnected = connected;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void writeMessage(Message message) throws APIException {
        // Are we connected ?
        if (!isConnected() && !isClosing()) {
            // Writes are refused unless connected, or unless a close request is being sent.
            throw new APIException("Not Connected");
        }

        try {
            // The method is synchronized, so only one message at a time is written to the socket
            // channel.
            InternalOutputWriter.writeBuffer(getBufferForWriting((MessageImpl) message),
                                             theChannel.getSocketChannel(),
                                             getWriteTimeout());
        } catch (Throwable ex) {
            throw new MessageException("Unable to write message ", ex);
        }
    }

    /**
     * Retrieves a buffer containing the packed message data.
     *
     * @param message
     *            the outgoing message.
     *
     * @return the buffer containing the message.
     * 
     * @throws APIException
     *             if the buffer cannot be retrieved/created.
     */
    protected ByteBuffer getBufferForWriting(MessageImpl message) throws APIException {
        return message.getBufferForWriting(null);
    }

    /**
     * Retrieves the timeout to be used while attempting to write to the SocketChannel.
     *
     * @return the timeout to be used while attempting to write to the
     *         SocketChannel.
     */
    protected abstract long getWriteTimeout();

    /**
     * Processes any remaining messages then returns.
     */
    public final void run() {
        // The inbound task queued by the selector. It reads once, unpacks, and then asks the
        // selector to resume read interest.
        if (!thisIsConnected) {
            return;
        }

        //Is there any additional data on the channel ?
        try {

            ByteBuffer buffer = theChannel.getInputBuffer();
            if (buffer == null) {
                return; //No
            }

            //Read all data available on the channel
            int bytesRead = theChannel.read();

            //Client connection closed ?
            if (bytesRead == -1) {
                // End of stream is reported to the handler as a lost connection.
                close(false);
                return;
            }

            //Got some data ?
            if (bytesRead != 0) {

                //We process any messages while we are connected
                if (thisIsConnected) {

                    //Flip the buffer ready for reading
                    buffer.flip();

                    //Unpack the data and hand off for processing
                    theBufferUnpacker.unpack(buffer);

                    // Read interest returns only after unpacking, so at most one task reads this
                    // channel at a time.
                    APIConnectionSelector.resume(this);
                }// Are we connected ?
            } else {
                APIConnectionSelector.resume(this);
            }// Got any data ?
        } catch (Throwable ex) {
            // Failures are logged only while connected, so errors caused by a close in progress
            // stay quiet.
            if (thisIsConnected) {
                APILogs.getLogger().warning("Connection Failure", ex);
            }
            close(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void close(boolean normal) {
        // Only the first close after connecting acts, and later calls return here.
        synchronized (this) {
            if (!thisIsConnected) {
                return;
            }

            // Cleared first so that concurrent run() or close() calls return early.
            thisIsConnected = false;
        }
        if (normal) {
            try {
                // Lets writeMessage send the close request although the connected flag is now
                // false.
                thisIsClosing = true;
                writeMessage(new CloseRequestMessage());
            } catch (Exception ex) {
                //Failed to send close message - Nothing to do here
            } finally {
                thisIsClosing = false;
            }

            //Pass event to the handler
            getConnectionHandler().connectionClosed();
        } else {
            //Pass event to the handler
            getConnectionHandler().connectionLost();
        }

        //Release resources
        releaseResources();
    }

    /**
     * Releases all resources used by the controller.
     */
    protected void releaseResources() {
        // Unregistering is queued to the selector thread, but the key field is cleared at once.
        if (theSelectionKey != null) {
            try {
                APIConnectionSelector.unregister(this);
            } catch (Throwable ignore) {
            } finally {
                theSelectionKey = null;
            }
        }

        //Release connection channel
        if (theChannel != null) {
            try {
                theChannel.close();
            } catch (Throwable ignore) {
            } finally {
                theChannel = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void finalize() throws Throwable {
        // Releases the key and channel if the controller was never closed.
        releaseResources();
    }

    /**
     * Sets the selection key for this controller.
     *
     * @param selectionKey
     *            a SelectionKey.
     */
    public final void setSelectionKey(SelectionKey selectionKey) {
        theSelectionKey = selectionKey;
    }

    /**
     * Retrieves the selection key for this controller.
     *
     * @return the SelectionKey.
     */
    public final SelectionKey getSelectionKey() {
        return theSelectionKey;
    }
}
