package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Negotiates HTTP Proxy connection.
 *
 */
@Immutable
public final class HTTPProxyNegotiator implements ProxyConnector {

    private static final Logger LOG = I18nLogger.getLogger(HTTPProxyNegotiator.class);

    /**
     * Only a status line starting with HTTP/1.1 200 or HTTP/1.0 200 means the tunnel is open. Any
     * other 2xx code falls through to the challenge check below.
     */
    private static final Pattern PROXY_OK_RESPONSE =
            Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");

    /**
     * Both 401 and 407 are treated as an authentication challenge and passed to the challenge
     * handler.
     */
    private static final Pattern PROXY_AUTH_RESPONSE =
            Pattern.compile("^HTTP/1.1 40(1|7)|^HTTP/1.0 40(1|7)");

    private final String proxyHost;
    private final int proxyPort;
    private final HTTPProxyAuthentication.ChallengeHandler challengeHandler;
    private final SocketChannelFactory factory;
    private final int socketTimeout;
    private final int sendBufferSize;
    private final int receiveBufferSize;

    /**
     * Build proxy negotiator with address of proxy and credentials.
     *
     * @param host the host address
     * @param port the port the host is listening upon
     * @param handler the challenge handler to use
     * @param soTimeout the socket timeout for this connection
     * @param outBufferSize the socket SO_SNDBUF size
     * @param inBufferSize the socket SO_RCVBUF size
     */
    public HTTPProxyNegotiator(
            String host,
            int port,
            HTTPProxyAuthentication.ChallengeHandler handler,
            int soTimeout,
            int outBufferSize,
            int inBufferSize) {
        // The public constructor opens real channels. The package-private one lets the channel
        // factory be replaced.
        this(host, port, handler, soTimeout, outBufferSize, inBufferSize, SocketChannel::open);
    }

    /**
     * Build proxy negotiator with address of proxy and credentials.
     *
     * @param host the host address
     * @param port the port the host is listening upon
     * @param handler the challenge handler to use
     * @param soTimeout the socket timeout for this connection
     * @param outBufferSize the socket SO_SNDBUF size
     * @param inBufferSize the socket SO_RCVBUF size
     * @param sf the SocketChannelFactory
     */
    HTTPProxyNegotiator(
            String host,
            int port,
            HTTPProxyAuthentication.ChallengeHandler handler,
            int soTimeout,
            int outBufferSize,
            int inBufferSize,
            SocketChannelFactory sf) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.challengeHandler = handler;
        this.socketTimeout = soTimeout;
        this.sendBufferSize = outBufferSize;
        this.receiveBufferSize = inBufferSize;
        this.factory = sf;
    }

    /**
     * Connect to the proxy server with the properties from the
     * constructor.
     *
     * @return the socket to the proxy host.
     * @throws IOException when {@link IOException} occurred.
     */
    private Socket connectToProxy() throws IOException {
        // The socket is taken from a SocketChannel so that sendConnectRequest can return
        // socket.getChannel(). A socket not created from a channel has no channel.
        final InetSocketAddress endpoint = new InetSocketAddress(proxyHost, proxyPort);
        final SocketChannel socketChannel = this.factory.openSocketChannel();
        final Socket socket = socketChannel.socket();
        try {
            socket.setSoTimeout(socketTimeout);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // The same timeout limits both the connect and every later blocking read of a proxy
            // response.
            socket.connect(endpoint, socketTimeout);
        }
        catch (IOException | RuntimeException e) {
            socketChannel.close();
            throw e;
        }
        return socket;
    }

    /**
     * Send a connection request to the proxy.
     *
     * @param host the host to establish connection with.
     * @param port the port to establish connection with.
     * @return the socket to the proxy to be used for communicating with the supplied host/port.
     * @throws ConnectionException when {@link ProxyAuthenticationException} or {@link IOException} occurred
     */
    @Override
    public SocketChannel sendConnectRequest(
            String host,
            int port)
            throws ConnectionException {
        try {
            // The first attempt sends no extra headers and starts at depth 1, so the conversation
            // limit counts every CONNECT sent, this one included. For example, a maximum of 3
            // allows three requests, and a maximum of 1 makes even a 407 fatal.
            return sendConnectRequest(host, port, null, 1, connectToProxy());
        } catch (ProxyAuthenticationException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        "PROXY_UNABLE_TO_AUTHENTICATE_WITH_PROXY",
                        proxyHost,
                        proxyPort,
                        e.getMessage());
            }
            // Rethrown unchanged, so authentication failures keep their own type instead of being
            // wrapped as tunnel failures.
            throw e;
        } catch (IOException e) {
            LOG.warn(
                    "PROXY_UNABLE_TO_ESTABLISH_TUNNEL",
                    proxyHost,
                    proxyPort,
                    e);
            throw new ConnectionException("Unable to establish tunnel through proxy", e);
        }
    }

    /**
     * Send a connection request to the proxy.
     * <p>
     * Will recurse to add further authentication headers, if required.
     *
     * @param host the host to establish connection with.
     * @param port the port to establish connection with.
     * @param extraHeaders
     *            extra headers to be added to the connect request, or null if no headers.
     * @param depth
     *            the depth of recursion from the original call.
     * @param socket
     *            the socket to communicate with
     * @return the socket to the proxy to be used for communicating with the supplied host/port.
     * @throws IOException
     *             on low level communication errors.
     * @throws ProxyAuthenticationException
     *             on failure to connect
     */
    private SocketChannel sendConnectRequest(
            String host,
            int port,
            Map<String, String> extraHeaders,
            int depth,
            Socket socket)
            throws IOException {
        final StringBuilder builder = new StringBuilder();
        // The same host:port authority is used as both the request target and the Host header.
        final String authority = URIEncoder.percentEncodeHost(host) + ":" + port;
        final String initialHeaders = "CONNECT " + authority + " HTTP/1.1\r\n"
                + "User-Agent: Diffusion\r\n"
                + "Host: " + authority + "\r\n"
                + "Content-Length: 0\r\n"
                + "Proxy-Connection: Keep-Alive\r\n"
                + "Pragma: no-cache\r\n";
        builder.append(initialHeaders);
        // This is null on the first attempt. On retries it holds the headers returned by the
        // challenge handler.
        if (extraHeaders != null) {
            for (final Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                builder.append(entry.getKey())
                       .append(": ")
                       .append(entry.getValue())
                       .append("\r\n");
            }
        }
        // This blank line ends the header block. Without it the proxy would keep waiting for more
        // headers.
        builder.append("\r\n");

        final String msg = builder.toString();

        final HTTPHeaders response;
        try {
            // Get the raw output stream from the proxy connection.
            final OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes each char as exactly one byte.
            final byte[] b = msg.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b);
            out.flush();

            // OK now read the response
            response = getResponse(socket);
        }
        catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        final Matcher okMatcher = PROXY_OK_RESPONSE.matcher(response.getFirstLine());

        // The proxy now relays raw traffic on this same connection, so nothing more is read here.
        if (okMatcher.find()) {
            // Found the expected response.
            return socket.getChannel();
        }

        // This is checked before the challenge match, so once the limit is reached even a 401 or
        // 407 ends the negotiation.
        if (depth >= challengeHandler.getMaximumConversations()) {
            // We've had too many attempts
            socket.close();
            throw new ProxyAuthenticationException("Unable to authenticate with proxy.");
        }

        final Matcher authMatcher = PROXY_AUTH_RESPONSE.matcher(response.getFirstLine());

        if (authMatcher.find()) {
            // Try again with headers from the response.
            final Map<String, String> challengeHeaders = new HashMap<>(response.getNumberOfHeaders());
            response.forEach(challengeHeaders::put);

            final Map<String, String> challengeResponse = challengeHandler.getResponse(challengeHeaders);
            // Before resending, any challenge body must be skipped or the socket replaced.
            // Otherwise the next getResponse would read leftover body bytes as the status line.
            final Socket s = reconnectIfClosed(socket, response);
            return sendConnectRequest(host, port, challengeResponse, depth + 1, s);
        }
        // Didn't understand the response.
        LOG.warn(
                "PROXY_UNABLE_TO_ESTABLISH_TUNNEL",
                proxyHost,
                proxyPort);
        socket.close();
        // Reached for any status other than 200, 401 or 407.
        throw new ProxyAuthenticationException("Proxy Authentication required and not found.");
    }

    /**
     * Checks the connection status (from a previous request or initial request).
     * @param socket the socket to check
     * @param headers the headers received from the proxy
     * @return the socket if still connected, or a new one if not
     * @throws IOException if a connection error occurs trying to reconnect.
     */
    private Socket reconnectIfClosed(Socket socket, HTTPHeaders headers) throws IOException {
            final String connectHeader = headers.find("Connection");
            // The socket is reused when no Connection header was sent or it says Keep-Alive. Any
            // other value, such as close, opens a fresh connection to the proxy.
            if (socket.isConnected() && (connectHeader == null || "Keep-Alive".equalsIgnoreCase(connectHeader))) {
                try {
                    skipContentBytes(socket, headers);
                }
                catch (ProxyAuthenticationException e) {
                    socket.close();
                    throw e;
                }
                return socket; // It's still good! (whew - that was fast)
            } else {
                socket.close();
                return connectToProxy(); // new socket for the retry.
            }
    }

    /**
     * @param socket The socket to the proxy
     * @param headers The HTTP headers to parse
     * @throws ProxyAuthenticationException if this could not be done
     */
    private static void skipContentBytes(Socket socket, HTTPHeaders headers) throws ProxyAuthenticationException {
        // skip any data from the HTML response if present
        final String contentLength = headers.find("Content-Length");
        if (contentLength != null) {
            try {
                // We have a valid body, skip it!
                final InputStream in = socket.getInputStream();
                // A non-numeric value, or one outside the int range, raises NumberFormatException
                // and is reported as an authentication failure. skip may return fewer bytes than
                // asked, so it is repeated. For example, a length of 120 may be skipped as 100
                // then 20. A length of 0 runs the loop once and skips nothing.
                long bytesToSkip = Integer.parseInt(contentLength);
                do {
                    long skipped = in.skip(bytesToSkip);
                    if (skipped == 0 && bytesToSkip > 0) {
                        if (in.read() < 0) {
                            throw new IOException("Unexpected EOF from Proxy");
                        }
                        skipped = 1;
                    }
                    bytesToSkip = bytesToSkip - skipped;
                } while (bytesToSkip > 0);
            } catch (IOException | NumberFormatException e) {
                throw new ProxyAuthenticationException("Error while skipping html content from proxy response.");
            }
        }
    }

    /**
     * Read the response from the proxy.
     *
     * @param socket the socket with the proxy connection.
     *
     * @return The response from the proxy.
     * @throws IOException if the response could not be read
     */
    private static HTTPHeaders getResponse(Socket socket) throws IOException {

        final InputStream in = socket.getInputStream();

        final IBytesOutputStream ibos = IBytesOutputStreamImpl.forThread();

        // This counts consecutive line feeds and ignores carriage returns, so both "\r\n\r\n" and
        // "\n\n" end the headers. Reading one byte at a time leaves any body unread in the stream
        // for skipContentBytes.
        int newLines = 0;

        while (newLines < 2) {
            final int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from Proxy");
            }
            ibos.write(i);

            if (i == '\n') {
                newLines = newLines + 1;
            } else if (i != '\r') {
                newLines = 0;
            }
        }

        // The buffer is sized to exactly the bytes read and then flipped so parsing starts at the
        // status line.
        final ByteBuffer bb = ByteBuffer.allocate(ibos.length());
        ibos.copyTo(bb);
        bb.flip();
        return HTTPHeaders.parseBuffer(bb);
    }

    /**
     * Isolate SocketChannel as a factory function.
     */
    interface SocketChannelFactory {
        SocketChannel openSocketChannel() throws IOException;
    }
}
