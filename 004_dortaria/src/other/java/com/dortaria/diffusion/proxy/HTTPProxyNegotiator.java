package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.AuthorisationException;
import com.dortaria.diffusion.api.connection.ProxyConnector;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Negotiates a proxy connection through a HTTP proxy.
 *
 */
@Immutable
public final class HTTPProxyNegotiator {
    private static final Logger LOG = I18nLogger.getLogger(HTTPProxyNegotiator.class);
    /**
     * Anchored and matched with find() without MULTILINE, so only the status line is tested; only
     * status 200 counts as success.
     */
    private static final Pattern PROXY_OK_RESPONSE = Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");
    /**
     * Both 401 and 407 are treated as authentication challenges.
     */
    private static final Pattern PROXY_AUTH_RESPONSE = Pattern.compile("^HTTP/1.1 40(1|7)|^HTTP/1.0 40(1|7)");
    private final String proxyHost;
    private final int proxyPort;
    private final HTTPProxyAuthentication.ChallengeHandler challengeHandler;
    private final int socketTimeout;
    private final int sendBufferSize;
    private final int receiveBufferSize;
    private final SocketChannelFactory factory;


    /**
     * Creates a new <code>HTTPProxyNegotiator</code> for the
     * specified proxy host.
     *
     * @param host The TCP host name for the proxy.
     * @param port The TCP port for the proxy.
     * @param handler The <code>ChallengeHandler</code>.
     * @param soTimeout socket timeout.
     * @param outBufferSize socket buffer size.
     * @param inBufferSize socket buffer size.
     */
    public HTTPProxyNegotiator(
            String host,
            int port,
            HTTPProxyAuthentication.ChallengeHandler handler,
            int soTimeout,
            int outBufferSize,
            int inBufferSize) {
        this(
                host,
                port,
                handler,
                soTimeout,
                outBufferSize,
                inBufferSize,
                new SocketChannelFactory() {
            // SocketChannel.open() gives a blocking channel, which the socket streams used below
            // require.
            @Override
            public SocketChannel openSocketChannel() throws IOException {
                return SocketChannel.open();
            }
        });
    }


    /**
     * Creates a new <code>HTTPProxyNegotiator</code> for the
     * specified proxy host.
     *
     * @param host The TCP host name for the proxy.
     * @param port The TCP port for the proxy.
     * @param handler The <code>ChallengeHandler</code>.
     * @param soTimeout socket timeout.
     * @param outBufferSize socket buffer size.
     * @param inBufferSize socket buffer size.
     * @param sf The factory for {@link SocketChannel}s which are not connected.
     */
    HTTPProxyNegotiator(
            String host,
            int port,
            HTTPProxyAuthentication.ChallengeHandler handler,
            int soTimeout,
            int outBufferSize,
            int inBufferSize,
            SocketChannelFactory sf) {
        proxyHost = host;
        proxyPort = port;
        challengeHandler = handler;
        socketTimeout = soTimeout;
        sendBufferSize = outBufferSize;
        receiveBufferSize = inBufferSize;
        factory = sf;
    }


    /**
     * Obtain this as a ProxyConnector.
     *
     * @return a ProxyConnector that implements this behaviour
     */
    public ProxyConnector asProxyConnector() {
        return new ProxyConnector() {

            @Override
            public SocketChannel doHandshake(ServerDetails serverDetails) throws AuthorisationException, APIException {
                try {
                    return sendConnectRequest(serverDetails.getHost(), serverDetails.getPort());
                }
                catch (ProxyAuthenticationException pae) {
                    LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort, pae);
                    throw new AuthorisationException("Unable to establish tunnel through proxy", pae);
                }
                catch (IOException ioex) {
                    LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort, ioex);
                    throw new APIException("Unable to establish tunnel through proxy", ioex);
                }
            }
        };
    }


    /**
     * Connects to the proxy host.
     *
     * @return The socket.
     * @throws IOException when something goes wrong.
     */
    private Socket connectToProxy() throws IOException {
        // The socket is taken from a channel so that socket.getChannel() can return it once the
        // tunnel is up.
        final InetSocketAddress endpoint = new InetSocketAddress(proxyHost, proxyPort);

        final SocketChannel socketChannel = factory.openSocketChannel();

        final Socket socket = socketChannel.socket();
        try {
            // Options are set before connecting, and the same timeout also bounds the connect and
            // each read of the proxy reply.
            socket.setSoTimeout(socketTimeout);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.connect(endpoint, socketTimeout);
        }
        catch (IOException | RuntimeException e) {
            socketChannel.close();
            throw e;
        }

        return socket;
    }


    /**
     * Sends a connect request to the proxy to establish a connection to the
     * specified host.
     *
     * @param host The host that the proxy needs to connect to.
     * @param port The port number.
     * @return The <code>SocketChannel</code> to use.
     * @throws IOException when something goes wrong
     * @throws ProxyAuthenticationException when authentication with the proxy fails.
     */
    public SocketChannel sendConnectRequest(
            String host,
            int port) throws IOException, ProxyAuthenticationException {
        // The first attempt carries no extra headers and starts at depth 1.
        return sendConnectRequest(host, port, null, 1);
    }


    /**
     * Sends a connect request to the proxy to establish a connection to the
     * specified host.
     *
     * @param host The host that the proxy needs to connect to.
     * @param port The port number.
     * @param headers Any additional HTTP headers to use.
     * @param depth How deeply recursed we are with regard to authentication.
     * @return The <code>SocketChannel</code> to use.
     * @throws IOException when something goes wrong
     * @throws ProxyAuthenticationException when authentication with the proxy fails.
     */
    private SocketChannel sendConnectRequest(
            String host,
            int port,
            Map<String, String> headers,
            int depth) throws IOException, ProxyAuthenticationException {
        final StringBuilder builder = new StringBuilder();
        // The target is given as host:port in both the request line and the Host header.
        final String initialHeaders = new StringBuilder()
                .append("CONNECT ").append(host).append(":").append(port).append(" ").append("HTTP/1.1\r\n")
                .append("User-Agent: Diffusion\r\n")
                .append("Host: ").append(host).append(":").append(port).append("\r\n")
                .append("Content-Length: 0\r\n")
                .append("Proxy-Connection: Keep-Alive\r\n")
                .append("Pragma: no-cache\r\n")
                .toString();
        builder.append(initialHeaders);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Extra headers such as the challenge response follow the fixed ones in the map's
                // iteration order.
                builder.append(entry.getKey() + ": " + entry.getValue() + "\r\n");
            }
        }

        // The blank line ends the header block; a CONNECT request has no body.
        builder.append("\r\n");

        final String msg = builder.toString();

        // Every attempt opens a new connection to the proxy, including authenticated retries.
        final Socket socket = connectToProxy();

        final String response;
        try {
            final OutputStream out = socket.getOutputStream();
            out.write(msg.getBytes(Charset.forName("ISO-8859-1")));
            out.flush();

            response = getResponse(socket);
        }
        catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        final Matcher okMatcher = PROXY_OK_RESPONSE.matcher(response);
        if (okMatcher.find()) {
            // Only the header block has been read, so the channel is positioned at the first
            // tunnelled byte.
            return socket.getChannel();
        }
        socket.close();
        final Matcher authMatcher = PROXY_AUTH_RESPONSE.matcher(response);

        // This is checked before the status, so once the limit is reached any non-200 reply fails
        // with this message. With a limit of 2, depth 1 may retry and depth 2 throws.
        if (depth >= challengeHandler.getMaximumConversations()) {
            throw new ProxyAuthenticationException("Unable to authenticate with proxy.");
        }
        else if (authMatcher.find()) {
            // The headers of the challenge reply go to the handler, and its result becomes the
            // extra headers of the next request.
            final Map<String, String> challengeResponse = challengeHandler.getResponse(parseHttpHeaders(response));
            return sendConnectRequest(host, port, challengeResponse, depth + 1);
        }
        else {
            // Any status other than 200, 401 or 407 ends up here.
            throw new ProxyAuthenticationException("Proxy Authentication required and not found.");
        }
    }


    /**
     * Retrieves the response from the proxy, up to the end of its headers.
     *
     * @param socket The socket from which to read the response.
     * @return The response as a string.
     * @throws IOException if there is an IO error reading from the socket.
     */
    private String getResponse(Socket socket) throws IOException {

        // Read one byte at a time without buffering so no bytes past the headers are consumed from
        // the tunnel.
        final InputStream in = socket.getInputStream();
        final StringBuilder builder = new StringBuilder();
        int newLines = 0;

        // Stops at two line feeds with only carriage returns between them, so both "\r\n\r\n" and
        // "\n\n" end the headers.
        while (newLines < 2) {
            final int i = in.read();
            if (i < 0) {
                // The proxy closed the connection before finishing its headers.
                throw new IOException("Unexpected EOF from Proxy");
            }

            // Each byte maps directly to a char, matching ISO-8859-1.
            builder.append((char) i);

            if (i == '\n') {
                newLines++;
            }
            else if (i != '\r') {
                newLines = 0;
            }
        }

        return builder.toString();
    }


    /**
     * Parses the input string into a map of the received headers.
     *
     * @param httpRequest The string of HTTP Headers.
     * @return A map of headers, where the key is the name and the value is the value.
     */
    Map<String, String> parseHttpHeaders(String httpRequest) {
        final Map<String, String> res = new HashMap<>();
        // The status line has no ": " and is skipped.
        final String[] lines = httpRequest.split("\r\n");

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(": ")) {
                // A limit of 2 keeps any further ": " in the value. A repeated header name keeps
                // only its last value, and keys keep the case received.
                final String[] header = lines[i].split(": ", 2);
                res.put(header[0], header[1]);
            }
        }
        return res;
    }


    /**
     * An interface that generates unconnected {@link SocketChannel}s
     * for use as Proxy communications channels.
     */
    interface SocketChannelFactory {

        /**
         * Creates a new SocketChannel that is not connected.
         *
         * @return An unconnected {@link SocketChannel}.
         * @throws IOException if something went wrong.
         */
        SocketChannel openSocketChannel() throws IOException;
    }
}
