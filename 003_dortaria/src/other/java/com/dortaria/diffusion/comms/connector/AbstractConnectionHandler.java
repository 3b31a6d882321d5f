package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An base class for a {@link com.dortaria.diffusion.io.nio.ReadChannelHandler} that can be attached to a
 * {@link Connector}. This is subclassed when a type of new inbound connection needs to be handles.
 * Example subclasses include {@link com.dortaria.diffusion.comms.NIOConnectionAcceptor}.
 *
 */
@Immutable
public abstract class AbstractConnectionHandler implements ReadChannelHandler,
    ReadChannelHandler.TimeoutListener {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnectionHandler.class);

    private final Connector connector;

    private final NIOBufferedChannel channel;

    /**
     * Each handler creates its own ReadControlSource, so read controls are never shared between
     * handlers.
     */
    private final ReadControlSource readControlSource = new ReadControlSource();

    /**
     * Constructor.
     *
     * @param connector   the connector handling the connection
     * @param channel     the channel (with any input already read) on which the connection was accepted
     */
    protected AbstractConnectionHandler(Connector connector, NIOBufferedChannel channel) {
        this.channel = channel;
        this.connector = connector;
    }

    @Override
    public final NIOBufferedChannel getChannel() {
        return channel;
    }

    /**
     * Does nothing by default. Subclasses that hold resources may override this.
     */
    @Override
    public void taskClosed(MessageChannelException cause) {
        // No action by default.
    }

    /**
     * Obtain a handler for controlling reading of input.
     *
     * @return the ReadControl
     */
    public final ReadControlSource readControl() {
        return readControlSource;
    }

    /**
     * @return the connector
     */
    public final Connector getConnector() {
        return connector;
    }

    @Override
    public void handleEOF() {
        String remoteAddress = this.getChannel().getRemoteAddress();
        // Nothing is logged when debug is off or when the connector ignores errors from this
        // address. The address is looked up in both cases.
        if (LOG.isDebugEnabled() && !connector.ignoresErrorsFrom(remoteAddress)) {
            LOG.debug(
                    "Connection Attempt Failed on connector '{}' : EOF [{}]",
                    connector,
                    remoteAddress
                );
        }
    }

    @Override
    public ReadChannelHandler.TimeoutListener getConnectTimeoutListener() {
        // The handler acts as its own connect-timeout listener. Subclasses may return a different
        // listener, but they cannot change onTimeout because it is final.
        return this;
    }

    @Override
    public final void onTimeout(long timeout) {
        // This only logs the timeout. It does not close the channel.
        String remoteAddress = getChannel().getRemoteAddress();

        if (LOG.isDebugEnabled() && !connector.ignoresErrorsFrom(remoteAddress)) {
            LOG.debug(
                    "Connection from {} to connector {} timed out, not completed within {} ms",
                    remoteAddress,
                    connector,
                    timeout
                );
        }
    }

    @Override
    public String toString() {
        // This class does not override hashCode, so the suffix is the identity hash unless a
        // subclass overrides it.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
