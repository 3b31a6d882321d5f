package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.xmlproperties.datatypes.ConfigurationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete implementation of a ProxyConnector which performs a Tunnelling
 * handshake with an HTTP Proxy
 * <p>
 * You can use your instance of this class within the {@link ServerDetails}
 * object to configure the proxying of the connection to the diffusion server
 * through an http proxy.
 *
 */
public class HTTPProxyConnector implements ProxyConnector {

    private static final Logger LOG = LoggerFactory.getLogger(HTTPProxyConnector.class);

    private static final Pattern PROXY_RESPONSE = Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");

    private String theHost = null;
    private int thePort = 0;
    /**
     * The default of 2000 milliseconds bounds both the connect and each blocking read of the proxy
     * reply.
     */
    private int theConnectionTimeout = 2000;

    /**
     * Constructor.
     */
    public HTTPProxyConnector() {
        // no-op
    }

    /**
     * Constructor.
     * @param host proxy host name
     * @param port proxy host port
     */
    public HTTPProxyConnector(String host, int port) {
        theHost = host;
        thePort = port;
    }

    /**
     * property: Host HTTP Proxy host name. Must be specified.
     *
     * @return the proxy host name
     */
    public final String getHost() {
       return theHost;
    }

    /**
     * property: Host HTTP Proxy host name. Must be specified.
     *
     * @param host the proxy host name
     */
    public final void setHost(String host) {
       this.theHost = host;
    }

    /**
     * property: Port HTTP Proxy port. Must be specified.
     *
     * @return the proxy port
     */
    public final int getPort() {
        return thePort;
    }

    /**
     * property: Port HTTP Proxy port. Must be specified.
     *
     * @param port the proxy port
     */
    public void setPort(int port) {
        this.thePort = port;
    }

    /**
     * Get the current connection timemout for the proxy HTTP handshake. Default is 2000 milliseconds.
     * @return int the timeout in milliseconds
     */
    public final int getConnectionTimeout() {
        return theConnectionTimeout;
    }

    /**
     * <p>
     * Set the connection timeout for the proxy http handshake. Default value is 2000 milliseconds.
     * Values that are not positive are ignored.
     *
     * @param connectionTimeout the connection timeout (in milliseconds).
     */
    public final void setConnectionTimeout(int connectionTimeout) {
        if (connectionTimeout > 0) {
            theConnectionTimeout = connectionTimeout;
        }
    }

    @Override
    public SocketChannel doHandshake(ServerDetails serverDetails) throws APIException {

        if (serverDetails == null) {
            throw new APIException("No Server Details Specified");
        }

        // Host and port stay unset with the no-argument constructor, so both must be set before
        // this call. A port of 0 fails the check below.
        if (theHost == null) {
            throw new APIException("No Proxy Host Specified");
        }

        if (thePort < 1) {
            throw new APIException("No Proxy Port Specified");
        }

        InetSocketAddress endpoint = new InetSocketAddress(theHost, thePort);

        SocketChannel tunnel = null;
        boolean handshakeComplete = false;
        try {
            // -----------------------------------------------------------------
            // 1. Create the SocketChannel to the proxy server
            // -----------------------------------------------------------------

            tunnel = SocketChannel.open();
            // Blocking mode is needed because the handshake uses the socket's streams, which throw
            // IllegalBlockingModeException on a non-blocking channel.
            tunnel.configureBlocking(true);

            Socket socket = tunnel.socket();
            // must do blocking until we're complete handshaking

            socket.setSoTimeout(theConnectionTimeout);

            // -----------------------------------------------------------------
            // 2. Configure the socket channel
            // -----------------------------------------------------------------
            int sendBufferSize, receiveBufferSize, actualSendBufferSize, actualReceiveBufferSize;
            sendBufferSize = serverDetails.getOutputBufferSize();
            receiveBufferSize = serverDetails.getInputBufferSize();
            // Buffer sizes are applied before connecting, while the receive size can still affect
            // the TCP window offered to the peer.
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            actualSendBufferSize = socket.getSendBufferSize();
            actualReceiveBufferSize = socket.getReceiveBufferSize();

            // The system may grant a different size than requested; a mismatch is only logged and
            // the handshake carries on.
            if (actualSendBufferSize != sendBufferSize) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("API_CONNECTION_HTTP_PROXY_SEND_BUFFER_SIZE_MISMATCH"),
                        ConfigurationUtils.byteNumberToSizeConverter(sendBufferSize),
                        ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("HTTPProxyConnector: socket send buffer requested was allocated: {}",
                        ConfigurationUtils.byteNumberToSizeConverter(actualSendBufferSize));
                }
            }
            if (actualReceiveBufferSize != receiveBufferSize) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("API_CONNECTION_HTTP_PROXY_RECEIVE_BUFFER_SIZE_MISMATCH"),
                        ConfigurationUtils.byteNumberToSizeConverter(receiveBufferSize),
                        ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("HTTPProxyConnector: socket receive buffer requested was allocated: {}",
                        ConfigurationUtils.byteNumberToSizeConverter(actualReceiveBufferSize));
                }
            }

            // -----------------------------------------------------------------
            // 3. Connect
            // -----------------------------------------------------------------

            socket.connect(endpoint, theConnectionTimeout);

            // -----------------------------------------------------------------
            // 4. Send message to proxy
            // -----------------------------------------------------------------

            OutputStream out = socket.getOutputStream();

            String host = serverDetails.getHost();
            int port = serverDetails.getPort();

            // The CONNECT target is the Diffusion server from serverDetails, not the proxy. The
            // empty line at the end closes the request headers.
            String msg =
                "CONNECT " +
                host + ":" + port + " " +
                "HTTP/1.1\r\n" +
                "User-Agent: Diffusion\r\n" +
                "Host: " + host + ":" + port + "\r\n" +
                "Content-Length: 0\r\n" +
                "Proxy-Connection: Keep-Alive\r\n" +
                "Pragma: no-cache\r\n\r\n";

            if (LOG.isTraceEnabled()) {
                LOG.trace("Sending {} to HTTP Proxy", msg);
            }

            byte b[];
            try {
                // Every Java platform must support US-ASCII, so this catch is not reached in
                // practice.
                b = msg.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException ex) {
                throw new AssertionError("Unable to find US-ASCII charset!");
            }

            out.write(b);
            out.flush();

            InputStream in = socket.getInputStream();

            byte reply[] = new byte[200];
            int replyLen = 0;
            int newlinesSeen = 0;
            boolean headerDone = false;     /* Done on first newline */

            // Reading one byte at a time stops exactly at the blank line that ends the proxy's
            // headers, so no bytes after it that belong to the tunnel are consumed here. Carriage
            // returns are skipped, so two newlines in a row mark the end whether or not the proxy
            // sends CR.
            while (newlinesSeen < 2) {
                int i = in.read();
                // Reaching EOF before the blank line means the proxy closed the connection in
                // mid-reply.
                if (i < 0) {
                    throw new APIException("Unexpected EOF from Proxy");
                }
                if (i == '\n') {
                    headerDone = true;
                    ++newlinesSeen;
                } else if (i != '\r') {
                    newlinesSeen = 0;
                    // Only the status line, up to the first newline, is kept, and at most 200
                    // bytes of it; anything longer is cut off.
                    if (!headerDone && replyLen < reply.length) {
                        reply[replyLen++] = (byte) i;
                    }
                }
            }


            String replyStr;
            try {
                replyStr = new String(reply, 0, replyLen, "US-ASCII");
            } catch (UnsupportedEncodingException ex) {
                throw new AssertionError("Unable to find US-ASCII charset!");
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Receiving {} from HTTP Proxy", replyStr);
            }

            Matcher matcher = PROXY_RESPONSE.matcher(replyStr);

            // Without MULTILINE the ^ anchors match only at the start, so the reply must begin
            // with an HTTP/1.0 or HTTP/1.1 200 status. Any other status, such as 407, fails the
            // handshake.
            if (!matcher.find()) {
                throw new APIException("Unable to tunnel through " + theHost + ":" + thePort + ".  Proxy returns \"" + replyStr + "\"");
            }

            // We leave it in blocking mode for the caller to change
            handshakeComplete = true;
            return tunnel;

        } catch (IOException ex) {
            // Connect failures and read timeouts arrive here as IOException and are wrapped.
            throw new APIException("HTTP Proxy Tunnel Handshake Failed", ex);
        } finally {
            if (!handshakeComplete && tunnel != null) {
                try {
                    tunnel.close();
                } catch (IOException closeEx) {
                    LOG.trace("HTTPProxyConnector: error closing channel", closeEx);
                }
            }
        }
    }
}
