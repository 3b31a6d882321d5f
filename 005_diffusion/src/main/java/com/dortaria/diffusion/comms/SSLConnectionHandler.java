/*
 * Inspects the first byte of a new connection to decide whether it begins an SSL handshake. SSL
 * traffic is handshaken through an SSLNetworkChannel built from the connector's SSL context and
 * socket buffer sizes, then reading switches to a ProxiedConnectionHandler over that channel;
 * plain traffic switches to the same handler over the raw channel if the connector accepts non-SSL
 * connections. A handshake failure, a missing SSL context or a refused plain connection closes the
 * connection.
 */
package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.io.nio.SSLNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * SSL handler.
 *
 */
@Immutable
public final class SSLConnectionHandler extends AbstractConnectionHandler {

    private static final Logger LOG = I18nLogger.getLogger(SSLConnectionHandler.class);

    /**
     * Constructor.
     *
     * @param connector the {@link Connector}.
     * @param channel   the {@link NetworkChannel}.
     */
    public SSLConnectionHandler(Connector connector, NetworkChannel channel) {
        super(connector, channel);
    }

    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) {

        // An absolute get leaves the position unchanged, so the byte stays in the buffer for the
        // handshake or the next handler to read.
        final byte firstByte = buffer.get(buffer.position());
        LOG.trace("Accepting connection: first byte is {}", firstByte);

        switch (firstByte) {
            case (byte) 0x80: // SSL V2
            case 0x16: // SSL V3
                return handleSSLConnection(buffer);
            default:
                final NetworkChannel networkChannel = getChannel();
                final Connector connector = getConnector();
                // When the connector accepts non-SSL traffic the raw channel takes the same
                // proxy-header path that a completed handshake takes; otherwise the attempt is
                // logged and the connection closed.
                if (connector.handlesNonSSL()) {
                    return ReadControlSource.READ_CONTROL.switchHandler(
                        new ProxiedConnectionHandler(connector, networkChannel));
                } else {
                    LOG.warn("COMMS_NON_SSL_CONNECTION_ATTEMPTED_TO_SSL_CONNECTOR", connector, networkChannel);
                    return ReadControlSource.READ_CONTROL.close();
                }
        }
    }

    private ReadControlSource.ReadControl handleSSLConnection(ByteBuffer buffer) {
        final NetworkChannel networkChannel = getChannel();
        final Connector connector = getConnector();
        final SSLContext context = connector.getSSLContext();
        // A connector with no SSL context cannot handshake, so an SSL first byte on it closes the
        // connection.
        if (context == null) {
            LOG.warn("COMMS_SSL_UNSUPPORTED", connector, networkChannel);
            return ReadControlSource.READ_CONTROL.close();
        } else {
            final SocketConditioningConfig socketConditioning = connector.getConfig().getSocketConditioning();
            final SSLNetworkChannel sslChannel =
                new SSLNetworkChannel(
                    networkChannel,
                    context,
                    false,
                    null,
                    null,
                    socketConditioning.getInputBufferSize(),
                    socketConditioning.getOutputBufferSize());
            // The handshake consumes the bytes already received and is bounded by the connector's
            // write timeout.
            try {
                // handle handshake and leave buffer ready for more reading
                sslChannel.inboundHandshake(buffer, connector.getTimeoutsConfig().getWriteTimeout());
                buffer.flip();
            } catch (ClosedChannelException e) {
                sslChannel.close();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("COMMS_SSL_HANDSHAKE_ERROR", connector, networkChannel, e.getMessage(), e);
                }
                return ReadControlSource.READ_CONTROL.close();
            } catch (IOException e) {
                sslChannel.close();
                if (LOG.isInfoEnabled()) {
                    LOG.info("COMMS_SSL_HANDSHAKE_ERROR", connector, networkChannel, e.getMessage());
                }
                return ReadControlSource.READ_CONTROL.close();
            } catch (BufferOverflowException e) {
                sslChannel.close();
                if (LOG.isWarnEnabled()) {
                    LOG.warn("COMMS_SSL_HANDSHAKE_ERROR", connector, networkChannel, e.getMessage(), e);
                }
                return ReadControlSource.READ_CONTROL.close();
            }

            // wrap the channel for proxy handling
            return ReadControlSource.READ_CONTROL.switchHandler(new ProxiedConnectionHandler(connector, sslChannel));
        }
    }

}
