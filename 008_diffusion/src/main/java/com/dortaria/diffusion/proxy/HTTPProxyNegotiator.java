/*
 * Opens a TCP connection to an HTTP proxy and sends a CONNECT request so the proxy tunnels to a
 * target host and port. The socket's channel is returned once the proxy answers with status 200.
 * On a 401 or 407 reply, the response headers go to the challenge handler, and the headers it
 * returns are sent in a new CONNECT request. That request reuses the socket when the proxy keeps
 * it open, or reconnects otherwise, up to the handler's conversation limit. Any failure during the
 * exchange closes the socket, and the public entry point turns I/O failures into a
 * ConnectionException.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.http.HTTPHeaders;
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
 * An implementation of {@link ProxyConnector} for HTTP proxies.
 *
 */
@Immutable
public final class HTTPProxyNegotiator implements ProxyConnector {

    private static final Logger LOG = I18nLogger.getLogger(HTTPProxyNegotiator.class);
    private static final Pattern PROXY_OK_RESPONSE = Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");
    /**
     * Matches both 401 and 407 status lines, which lead to a challenge round rather than an
     * outright failure.
     */
    private static final Pattern PROXY_AUTH_RESPONSE = Pattern.compile("^HTTP/1.1 40(1|7)|^HTTP/1.0 40(1|7)");

    private final String proxyHost;
    private final int proxyPort;
    private final HTTPProxyAuthentication.ChallengeHandler challengeHandler;
    /**
     * Used both as the read timeout and as the connect timeout.
     */
    private final int socketTimeout;
    private final int sendBufferSize;
    private final int receiveBufferSize;
    /**
     * Lets package code supply channels other than those from SocketChannel.open.
     */
    private final SocketChannelFactory factory;

    /**
     * Constructor.
     *
     * @param proxyHost proxy host.
     * @param proxyPort proxy port.
     * @param handler proxy authentication handler.
     * @param soTimeout socket timeout.
     * @param outBufferSize Endpoint socket out buffer size.
     * @param inBufferSize Endpoint socket in buffer size.
     */
    public HTTPProxyNegotiator(
        String proxyHost,
        int proxyPort,
        HTTPProxyAuthentication.ChallengeHandler handler,
        int soTimeout,
        int outBufferSize,
        int inBufferSize) {

        this(proxyHost,
            proxyPort,
            handler,
            soTimeout,
            outBufferSize,
            inBufferSize,
            SocketChannel::open);
    }

    /**
     * Constructor.
     *
     * @param proxyHost proxy host.
     * @param proxyPort proxy port.
     * @param handler proxy authentication handler.
     * @param soTimeout socket timeout.
     * @param outBufferSize Endpoint socket out buffer size.
     * @param inBufferSize Endpoint socket in buffer size.
     * @param factory SocketChannelFactory
     */
    HTTPProxyNegotiator(
        String proxyHost,
        int proxyPort,
        HTTPProxyAuthentication.ChallengeHandler handler,
        int soTimeout,
        int outBufferSize,
        int inBufferSize,
        SocketChannelFactory factory) {

        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.challengeHandler = handler;
        this.socketTimeout = soTimeout;
        this.sendBufferSize = outBufferSize;
        this.receiveBufferSize = inBufferSize;
        this.factory = factory;
    }

    /**
     * Options are set before connect so they apply to the connection from its start. The socket
     * comes from a channel, which is what lets negotiate return socket.getChannel(). On any
     * failure the channel is closed before rethrowing, so a half-configured channel is not left
     * open.
     */
    private Socket connectToProxy() throws IOException {
        InetSocketAddress endpoint = new InetSocketAddress(proxyHost, proxyPort);
        SocketChannel socketChannel = factory.openSocketChannel();
        try {
            Socket socket = socketChannel.socket();
            socket.setSoTimeout(socketTimeout);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.connect(endpoint, socketTimeout);

            return socket;
        }
        catch (IOException | RuntimeException e) {
            socketChannel.close();
            throw e;
        }
    }


    /**
     * Starts the exchange at depth 1 with no extra headers. ProxyAuthenticationException is
     * rethrown as it is, while other I/O failures are wrapped in a ConnectionException; both are
     * logged with the proxy address.
     */
    @Override
    public SocketChannel sendConnectRequest(String host, int port) throws ConnectionException {
        try {
            return sendConnectRequest(
                 host,
                 port,
                 null,
                 1,
                 connectToProxy());
         }
         catch (ProxyAuthenticationException e) {
             LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort, e);
             throw e;
         }
         catch (IOException e) {
             LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort, e);
             throw new ConnectionException("Unable to establish tunnel through proxy", e);
         }
    }

    /**
     * Every round of the handshake, including retries after a challenge, passes through here.
     * Closing the socket therefore also closes the channel of whichever round failed.
     */
    private SocketChannel sendConnectRequest(String host, int port, Map<String, String> headers, int depth, Socket socket)
        throws IOException {
        try {
            return negotiate(host, port, headers, depth, socket);
        }
        catch (IOException | RuntimeException e) {
            // A failed handshake leaves no tunnel to return, so the proxy connection is closed.
            socket.close();
            throw e;
        }
    }

    private SocketChannel negotiate(String host, int port, Map<String, String> headers, int depth, Socket socket)
        throws IOException {

        StringBuilder builder = new StringBuilder();
        // The CONNECT line and Host header both carry host:port, for example "CONNECT example:443
        // HTTP/1.1".
        String initialHeaders = "CONNECT " + host + ':' + port + " HTTP/1.1\r\n" +
            "User-Agent: Diffusion\r\n" +
            "Host: " + host + ':' + port + "\r\n" +
            "Content-Length: 0\r\n" +
            "Proxy-Connection: Keep-Alive\r\n" +
            "Pragma: no-cache\r\n";

        builder.append(initialHeaders);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Challenge response headers from the handler are appended after the fixed ones,
                // one line per map entry.
                builder.append(entry.getKey() + ": " + (entry.getValue()) + "\r\n");
            }
        }

        // The empty line ends the header block; the proxy does not answer until it arrives.
        builder.append("\r\n");
        String msg = builder.toString();

        OutputStream out = socket.getOutputStream();
        // ISO-8859-1 maps each char to exactly one byte.
        byte[] b = msg.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b);
        out.flush();

        HTTPHeaders response = getResponse(socket);

        Matcher okMatcher = PROXY_OK_RESPONSE.matcher(response.getFirstLine());
        if (okMatcher.find()) {
            return socket.getChannel();
        }
        else {
            // The depth check comes before the status check. With a maximum of 3, requests go out
            // at depths 1, 2 and 3, and a third non-200 reply throws, so at most three CONNECT
            // requests are sent.
            if (depth >= challengeHandler.getMaximumConversations()) {
                throw new ProxyAuthenticationException("Unable to authenticate with proxy.");
            }
            Matcher authMatcher = PROXY_AUTH_RESPONSE.matcher(response.getFirstLine());
            if (authMatcher.find()) {
                // Because the headers are copied with put, a header name that appears more than
                // once keeps only the value passed last.
                Map<String, String> challenge = new HashMap<>(response.getNumberOfHeaders());
                response.forEach(challenge::put);
                Map<String, String> challengeResponse = challengeHandler.getResponse(challenge);
                // The reconnectIfClosed argument is evaluated first, so the old socket is either
                // drained or closed before the next request goes out.
                return sendConnectRequest(
                    host,
                    port,
                    challengeResponse,
                    depth + 1,
                    reconnectIfClosed(socket, response));
            }
            else {
                // Any status other than 200, 401 or 407 ends the negotiation.
                LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort);
                throw new ProxyAuthenticationException("Proxy Authentication required and not found.");
            }
        }
    }

    /**
     * The socket is reused when it is connected and the proxy sent no Connection header or sent
     * Keep-Alive. In that case the challenge body is skipped so the next read starts at the next
     * status line; otherwise the socket is closed and a fresh proxy connection is opened.
     */
    private Socket reconnectIfClosed(Socket socket, HTTPHeaders headers) throws IOException {
        String connectHeader = headers.find("Connection");
        if (socket.isConnected() && (connectHeader == null || "Keep-Alive".equalsIgnoreCase(connectHeader))) {
            skipContentBytes(socket, headers);
            return socket;
        }
        else {
            socket.close();
            return connectToProxy();
        }
    }

    private static void skipContentBytes(Socket socket, HTTPHeaders headers) throws ProxyAuthenticationException {
        String contentLength = headers.find("Content-Length");
        if (contentLength != null) {
            try {
                InputStream in = socket.getInputStream();
                // For example, with Content-Length 120, skip may return 50 and then 70, and the
                // loop ends when the count reaches 0.
                long bytesToSkip = Integer.parseInt(contentLength);
                do {
                    long skipped = in.skip(bytesToSkip);
                    // A skip of 0 is ambiguous, so one byte is read to tell end of stream apart
                    // from a stalled skip.
                    if (skipped == 0 && bytesToSkip > 0) {
                        if (in.read() < 0) {
                            throw new IOException("Unexpected EOF from Proxy");
                        }
                        skipped = 1;
                    }
                    bytesToSkip -= skipped;
                } while (bytesToSkip > 0);
            } catch (IOException | NumberFormatException e) {
                // A parse error and an I/O error both become a ProxyAuthenticationException, and
                // the caller then closes the socket.
                throw new ProxyAuthenticationException("Error while skipping html content from proxy response.");
            }
        }
    }


    /**
     * Reads one byte at a time so nothing past the blank line is consumed, which leaves any body
     * and later tunnel bytes in the stream. '\n' raises the count, '\r' leaves it unchanged and
     * any other byte resets it, so both "\r\n\r\n" and "\n\n" end the header block.
     */
    private static HTTPHeaders getResponse(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        IBytesOutputStream ibos = IBytesOutputStreamImpl.forThread();
        for (int newLines=0; newLines < 2; ) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from Proxy");
            }
            ibos.write(i);
            if (i=='\n') {
                newLines++;
            }
            else if (i!='\r') {
                newLines=0;
            }
        }

        // The buffer is sized to exactly the bytes read and flipped so parsing starts at position
        // 0.
        ByteBuffer bb = ByteBuffer.allocate(ibos.length());
        ibos.copyTo(bb);
        bb.flip();
        return HTTPHeaders.parseBuffer(bb);
    }

    /**
     * Factory for socket channels.
     */
    interface SocketChannelFactory {

        /**
         * Get a socket channel.
         * @return the socket channel.
         * @throws IOException on error.
         */
        SocketChannel openSocketChannel() throws IOException;
    }

}
