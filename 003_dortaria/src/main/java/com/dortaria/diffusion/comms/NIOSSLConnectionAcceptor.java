package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.ChannelCloser;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOSSLChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An NIOConnectionAcceptor that is used instead of an NIOConnectionAcceptor
 * when sharing a port with SSL enabled.
 *
 * A simple inbound handler that checks on the first byte it receives. If
 * this is an SSL handshake byte, it switches the channel to SSL and
 * switches the handler to NIOConnectionAcceptor. If it's not a handshake
 * byte, it is handled as a plain connection if the connector allows it,
 * otherwise the connection is closed.
 *
 */
@Immutable
public final class NIOSSLConnectionAcceptor extends NIOConnectionAcceptor {

    private static final Logger LOG = LoggerFactory.getLogger(NIOSSLConnectionAcceptor.class);
    private final ChannelCloser closer;

    /**
     * Constructor
     *
     * @param connector   the connector to which the connection has been accepted
     * @param channel     the new connection channel
     * @param closer      the channel closer
     */
    public NIOSSLConnectionAcceptor(
            Connector connector,
            NIOBufferedChannel channel,
            ChannelCloser closer
            ) {
        super(connector, channel);
        this.closer = closer;
    }

    /**
     * A first byte of 0x80 or 0x16 is treated as the start of an SSL/TLS
     * handshake.
     */
    @Override
    public ReadControlSource.ReadControl handleInput() throws MessageChannelException {

        NIOBufferedChannel channel = getChannel();

        // peek at the first byte, don't consume it
        final ByteBuffer buffer = channel.getInputBuffer();
        // The absolute get(0) leaves the buffer position unchanged, so this byte is still there
        // for the SSL channel or the plain handler. At least one byte must already be buffered,
        // because an index at or past the limit throws IndexOutOfBoundsException.
        byte firstByte = buffer.get(0);

        if (LOG.isTraceEnabled()) {
            LOG.trace("Accepting connection: first byte is {}", firstByte);
        }

        Connector connector = getConnector();

        // Every other first byte value takes the plain path below.
        if (firstByte == (byte) 0x80 || firstByte == (byte) 0x16) {

            SSLContext sslContext = connector.getSSLContext();

            // A handshake byte on a connector with no SSLContext closes the connection and never
            // falls back to plain handling.
            if (sslContext == null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("COMMS_SSL_UNSUPPORTED"),
                        connector
                    );
                }
                return readControl().close();
            }

            NIOSSLChannel sslChannel;
            try {
                // The already-filled input buffer is passed in, so the bytes read so far become
                // part of the handshake input rather than being lost.
                sslChannel = new NIOSSLChannel(
                        channel.getSocketChannel(),
                        buffer,
                        sslContext,
                        channel.getWriteTimeout(),
                        closer);
                sslChannel.handShake();
            }
            catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("COMMS_SSL_HANDSHAKE_ERROR"),
                        connector,
                        ex.getMessage(),
                        ex
                    );
                }
                return readControl().close();
            }

            ByteBuffer inputBuffer = sslChannel.getInputBuffer();
            // Flips the SSL channel's input buffer into read mode so the replacement handler reads
            // what the handshake left in it.
            inputBuffer.flip();
            // The replacement is a plain NIOConnectionAcceptor over the SSL channel, so this
            // first-byte check is not repeated.
            return readControl().switchHandler(new NIOConnectionAcceptor(connector, sslChannel));
        }
        else {
            if (connector.handlesNonSSL()) {
                // The first byte was only peeked, so the superclass sees the input exactly as
                // received.
                return super.handleInput();
            }
            else {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("COMMS_NON_SSL_CONNECTION_ATTEMPTED_TO_SSL_CONNECTOR"),
                        connector
                    );
                }
                return readControl().close();
            }
        }
    }
}
