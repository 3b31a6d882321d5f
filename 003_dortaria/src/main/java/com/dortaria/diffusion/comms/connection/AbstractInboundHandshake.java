package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.http.HTTPDuplexClientInboundHandshake;
import com.dortaria.diffusion.io.message.MessageChannelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for {@link InboundHandshake} implementations
 */
public abstract class AbstractInboundHandshake implements InboundHandshake {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPDuplexClientInboundHandshake.class);

    @Override
    public final void complete(ConnectionResponse response) throws ConnectionException {
        // complete is final and wraps MessageChannelException in ConnectionException, so callers
        // handle only one exception type.
        try {
            writeResponse(response);
        }
        catch (MessageChannelException e) {
            throw new ConnectionException("Unable to write connection response", e);
        }
    }

    @Override
    public final void reject(ConnectionResponse response) {
        // reject never throws ConnectionException. A failure writing the rejection is only logged
        // at debug level.
        try {
            complete(response);
        }
        catch (ConnectionException e) {
            // The logger is shared by every subclass, so the concrete class name is logged to show
            // which handshake failed.
            LOG.debug("{} - failure writing rejection response", this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Write the response to the channel.
     *
     * @param response the response
     *
     * @throws ConnectionException if the response could not be written
     * @throws MessageChannelException if the message channel fails
     */
    protected abstract void writeResponse(ConnectionResponse response)
        throws ConnectionException, MessageChannelException;
}
