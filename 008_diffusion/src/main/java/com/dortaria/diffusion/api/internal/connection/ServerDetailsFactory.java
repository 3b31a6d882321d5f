package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A factory for creating {@link ServerDetails} objects.
 */
@Immutable
public final class ServerDetailsFactory {

    private ServerDetailsFactory() {
    }

    /**
     * Create a list of {@link ServerDetails} from a {@link SessionAttributes},
     * one per requested transport, in the order requested.
     *
     * @param sessionAttributes the {@link SessionAttributes}
     * @return a list of {@link ServerDetails}
     */
    public static List<ServerDetails> create(
            final SessionAttributes sessionAttributes) {
        final List<ServerDetails> result = new ArrayList<>();
        for (Transport transport : sessionAttributes.getRequestedTransports()) {
            final ServerDetails serverDetails = new ServerDetailsImpl(
                    transport,
                    sessionAttributes.getServerHost(),
                    sessionAttributes.getServerPort(),
                    sessionAttributes.isTransportSecure(),
                    sessionAttributes.getRequestPath());
            serverDetails.setConnectionTimeout(
                    sessionAttributes.getConnectionTimeout());
            serverDetails.setWriteTimeout(sessionAttributes.getWriteTimeout());
            serverDetails.setInputBufferSize(
                    sessionAttributes.getInputBufferSize());
            serverDetails.setOutputBufferSize(
                    sessionAttributes.getOutputBufferSize());
            serverDetails.setLocalSocketAddress(
                    sessionAttributes.getLocalSocketAddress());
            serverDetails.setSSLContext(sessionAttributes.getSslContext());
            result.add(serverDetails);
        }
        return result;
    }

    /**
     * Return the URI that should be used when connecting to a given host using
     * a given transport and security.
     *
     * @param host the server host
     * @param targetServerPort the server port
     * @param transport the transport
     * @param secureTransport whether the transport is secure
     * @param requestURI the request path
     *
     * @return the URI
     */
    public static String getURI(
            final String host,
            final int targetServerPort,
            final Transport transport,
            final boolean secureTransport,
            final String requestURI) {

        final String scheme = getScheme(transport, secureTransport);

        if (Transport.DPT.equals(transport)) {
            return scheme + host + ":" + targetServerPort;
        }

        if (secureTransport && targetServerPort == 443
                || !secureTransport && targetServerPort == 80) {
            return scheme + host + requestURI;
        }

        return scheme + host + ":" + targetServerPort + requestURI;
    }

    /**
     * Return the selected scheme for the given transport and TLS option.
     */
    private static String getScheme(
            final Transport protocol,
            final boolean tls) {
        switch (protocol) {
            case DPT:
                return tls ? "dpts://" : "dpt://";
            case HTTP_DUPLEX:
                return tls ? "https://" : "http://";
            case WEBSOCKET:
                return tls ? "wss://" : "ws://";
            case HTTP_POLLING:
                return tls ? "xhrs://" : "xhr://";
            default:
                throw new IllegalArgumentException(
                        "The protocol " + protocol + " is not supported");
        }
    }
}
