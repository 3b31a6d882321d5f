package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.comms.connector.AbstractConnectionHandler;
import com.dortaria.diffusion.comms.connector.Connector;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.CompositeByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeader;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeaderDeserialiser;
import com.dortaria.diffusion.io.proxy.ProxyProtocolHeaderV1Deserialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Handles the reading incoming proxy header.
 *
 */
@Immutable
public final class ProxiedConnectionHandler extends AbstractConnectionHandler {

    private static final Logger LOG = I18nLogger.getLogger(ProxiedConnectionHandler.class);

    /**
     * Accepts a header in either of the formats these two deserialisers read.
     */
    private static final ByteBufferDeserialiser DESERIALISER = CompositeByteBufferDeserialiser.of(
        ProxyProtocolHeaderDeserialiser.INSTANCE,
        ProxyProtocolHeaderV1Deserialiser.INSTANCE);

    /**
     * Constructor.
     *
     * @param connector the {@link Connector}.
     * @param channel   the {@link NetworkChannel}.
     */
    public ProxiedConnectionHandler(Connector connector, NetworkChannel channel) {
        super(connector, channel);
    }

    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer inputBuffer) throws IOException {
        if (!inputBuffer.hasRemaining()) {
            return ReadControlSource.READ_CONTROL.partial();
        } else {
            final NetworkChannel networkChannel = getChannel();
            final Connector connector = getConnector();

            final ReadChannelHandler nextHandler;
            // Only HA_PROXY connectors expect a proxy header. Otherwise the bytes pass untouched
            // to a plain handler.
            if (ConnectorConfig.ProxyProtocol.HA_PROXY == connector.getConfig().getProxyProtocol()) {

                // read the proxy protocol header
                final ByteBufferDeserialiser.Deserialised<?> deserialised = DESERIALISER.read(inputBuffer);
                final ByteBufferDeserialiser.Deserialised.Result result = deserialised.getResult();

                if (ByteBufferDeserialiser.Deserialised.Result.INSUFFICIENT_DATA == result) {
                    // waiting for more data
                    // position will match the next required to append data, but limit will still be on read
                    inputBuffer.position(inputBuffer.limit());
                    inputBuffer.limit(inputBuffer.capacity());
                    return ReadControlSource.READ_CONTROL.partial();
                } else if (ByteBufferDeserialiser.Deserialised.Result.UNRECOGNISED == result) {
                    // A connector requiring the proxy protocol got no recognisable header, so the
                    // connection is closed.
                    LOG.warn("COMMS_PROXY_REQUIRED", connector, networkChannel);
                    return ReadControlSource.READ_CONTROL.close();
                } else {

                    // make the buffer contents are at the start of the buffer
                    // so new channels can use the start of the buffer
                    inputBuffer.compact();
                    inputBuffer.flip();

                    final ProxyProtocolHeader header = (ProxyProtocolHeader) deserialised.getValue();
                    // LOCAL carries no client address, so the real channel is kept.
                    if (header.getCommand().equals(ProxyProtocolHeader.Command.LOCAL)) {
                        // no proxy
                        nextHandler = new PlainConnectionHandler(connector, networkChannel);
                    } else {
                        // switch to a proxied channel using the source address from the header
                        nextHandler = new PlainConnectionHandler(
                            connector,
                            networkChannel.getProxiedChannel(header.getSourceAddress()));
                    }
                }
            } else {
                nextHandler = new PlainConnectionHandler(connector, networkChannel);
            }

            // The next handler starts on the bytes after any header.
            return ReadControlSource.READ_CONTROL.switchHandler(nextHandler);
        }
    }
}
