package com.dortaria.diffusion.nio;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.nio.acceptor.Acceptor;

import java.nio.ByteBuffer;

/**
 * Base implementation of a connection, removes a lot of boilerplate.
 */
public abstract class NIOInboundConnectionImpl extends NIOConnectionImpl implements
    NIOInboundConnection {

    /**
     * Null until setCapabilities is called, and passed on as is when a message is built for
     * writing.
     */
    private ConnectionCapabilities theCapabilities = null;

    /**
     * Construtor.
     *
     * @param acceptor
     *            the acceptor control taking this connection
     * @param channel
     *            the socketChannel
     * @throws ConnectionException
     *             if there was a problem setting us up
     */
    public NIOInboundConnectionImpl(final Acceptor acceptor, final NIOConnectionChannel channel)
        throws ConnectionException {
        super(acceptor, channel);
    }

    /**
     * Sets the runner to the connect type.
     *
     * @throws ConnectionException
     *             on failure to set up the connection
     */
    protected final void setConnectRunner() throws ConnectionException {

        // Building this runner also registers the connection with the acceptor as connecting.
        setRunner(new NIOConnectionConnectRunner(this, getChannel()));
    }

    /**
     * Sets the runner to the process type.
     */
    protected final void setProcessRunner() {
        setRunner(new NIOConnectionProcessRunner(this, getChannel()));
    }
    
    /**
     * Synchronize the writing of messages if this is an NIO channel.
     */
    public final synchronized void writeMessage(final Message message) throws APIException {
        // Messages written after close are dropped without an error.
        if (!isClosed()) {
            if (getLogger().isFinestLogging()) {
                getLogger().finest(this + ":outbound " + message);
            }
    
            try {
    
                MessageImpl mimpl = (MessageImpl) message;
    
                ByteBuffer obuf = mimpl.getBufferForWriting(theCapabilities);
    
                InternalOutputWriter.writeBuffer(obuf, getChannel().getSocketChannel());
    
            } catch (Throwable t) {
                // Any failure, including a message that is not a MessageImpl, comes out as a
                // MessageException.
                throw new MessageException("Unable to write message ", t);
            }
        }
    }

    protected abstract boolean isClosed();

    /**
     * @return Returns the capabilities.
     */
    protected final ConnectionCapabilities getCapabilities() {
        return theCapabilities;
    }

    /**
     * @param capabilities
     *            The capabilities to set.
     */
    protected final void setCapabilities(final ConnectionCapabilities capabilities) {
        theCapabilities = capabilities;
    }

    
    @Override
    public final void processInitialBuffer() throws ConnectionException {
        try {
            // Runs the current runner on data already in the input buffer, so which runner is set
            // decides how it is parsed.
            getRunner().processBuffer();
        } catch (Exception ex) {
            throw new ConnectionException("Unable to process initial buffer", ex);
        }
    }
}
