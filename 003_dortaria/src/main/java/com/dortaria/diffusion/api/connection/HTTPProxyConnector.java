/*
 * Opens a blocking TCP connection to a configured HTTP proxy and asks it, with a CONNECT request,
 * to tunnel through to the host and port in the given ServerDetails. The host, port and timeout
 * fields are set through the constructors or setters and are read only when doHandshake runs, so
 * they must be set before that call. doHandshake sizes the socket buffers from the server details,
 * connects, sends the request and reads the reply up to the blank line ending its header. It
 * checks only the status line, and either returns the open channel or closes it and throws
 * APIException.
 */
package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.logs.I18nUtils;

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
 * Uses an HTTP Proxy to obtain a socket connection that is (hopefully)
 * connected through to a Diffusion server through the use of the
 * CONNECT method.
 * <p>
 * No authentication is performed with the HTTP proxy.
 */
public class HTTPProxyConnector implements ProxyConnector
{
    private static final Logger LOG = LoggerFactory.getLogger(HTTPProxyConnector.class);

    /**
     * Accepts a 200 status from an HTTP/1.1 or HTTP/1.0 proxy; it is matched with find() against
     * the status line alone, so headers never affect the result.
     */
    private static final Pattern PROXY_RESPONSE = Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");

    private String theHost;
    private int thePort;
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout during the
     * handshake; defaults to 2000 in both constructors.
     */
    private int theConnectionTimeout;

    public HTTPProxyConnector()
    {
        // With a null host and port 0, doHandshake rejects this connector until both are set.
        theHost = null;
        thePort = 0;
        theConnectionTimeout = 2000;
    }

    public HTTPProxyConnector(String host, int port)
    {
        theHost = host;
        thePort = port;
        theConnectionTimeout = 2000;
    }

    public final String getHost()
    {
        return theHost;
    }

    public final void setHost(String host)
    {
        theHost = host;
    }

    public final int getPort()
    {
        return thePort;
    }

    public void setPort(int port)
    {
        thePort = port;
    }

    public final int getConnectionTimeout()
    {
        return theConnectionTimeout;
    }

    public final void setConnectionTimeout(int connectionTimeout)
    {
        // Zero or negative values are ignored and the previous timeout is kept, so the timeout is
        // always positive.
        if (connectionTimeout > 0)
        {
            theConnectionTimeout = connectionTimeout;
        }
    }

    @Override
    public SocketChannel doHandshake(final ServerDetails serverDetails) throws APIException
    {
        // Validation runs before any socket is opened, so these failures leave nothing to close.
        if (serverDetails == null)
        {
            throw new APIException("No Server Details Specified");
        }

        if (theHost == null)
        {
            throw new APIException("No Proxy Host Specified");
        }

        // Rejects the default port 0 as well as negative values.
        if (thePort < 1)
        {
            throw new APIException("No Proxy Port Specified");
        }

        // The proxy host name is resolved here, before the channel exists.
        final InetSocketAddress endpoint = new InetSocketAddress(theHost, thePort);

        SocketChannel tunnel = null;
        boolean handshakeDone = false;
        try
        {
            tunnel = SocketChannel.open();
            tunnel.configureBlocking(true);
            final Socket socket = tunnel.socket();
            // Options are applied before connect so that the buffer sizes take effect for the
            // connection.
            socket.setSoTimeout(theConnectionTimeout);
            final int sendBufferSize = serverDetails.getOutputBufferSize();
            final int receiveBufferSize = serverDetails.getInputBufferSize();
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            final int actualSendBufferSize = socket.getSendBufferSize();
            final int actualReceiveBufferSize = socket.getReceiveBufferSize();
            // The OS may grant a different buffer size than requested; a mismatch is only logged
            // and the handshake continues.
            if (actualSendBufferSize != sendBufferSize)
            {
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(I18nUtils.getText("API_CONNECTION_HTTP_PROXY_SEND_BUFFER_SIZE_MISMATCH"), sendBufferSize,
                            actualSendBufferSize);
                }
            }
            else
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("HTTPProxyConnector: socket send buffer allocated: {}", actualSendBufferSize);
                }
            }
            if (actualReceiveBufferSize != receiveBufferSize)
            {
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(I18nUtils.getText("API_CONNECTION_HTTP_PROXY_RECEIVE_BUFFER_SIZE_MISMATCH"), receiveBufferSize,
                            actualReceiveBufferSize);
                }
            }
            else
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("HTTPProxyConnector: socket receive buffer allocated: {}", actualReceiveBufferSize);
                }
            }
            socket.connect(endpoint, theConnectionTimeout);
            final OutputStream out = socket.getOutputStream();
            final String host = serverDetails.getHost();
            final int port = serverDetails.getPort();

            // CONNECT request to the target host:port, with a matching Host header.
            final String msg = new StringBuilder()
                    .append("CONNECT ")
                    .append(host)
                    .append(":")
                    .append(port)
                    .append(" ")
                    .append("HTTP/1.1")
                    .append("\r\n")
                    .append("User-Agent: Diffusion\r\n")
                    .append("Host: ")
                    .append(host)
                    .append(":")
                    .append(port)
                    .append("\r\n")
                    .append("Content-Length: 0\r\n")
                    .append("Proxy-Connection: Keep-Alive\r\n")
                    .append("Pragma: no-cache\r\n\r\n")
                    .toString();
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Sending {} to HTTP Proxy", msg);
            }
            byte[] b;
            try
            {
                // If the JVM does not support this charset name, the request is encoded with the
                // platform default charset instead.
                b = msg.getBytes("ASCII7");
            }
            catch (final UnsupportedEncodingException ignored)
            {
                b = msg.getBytes();
            }
            out.write(b);
            out.flush();
            final InputStream in = socket.getInputStream();
            // Only the status line is kept, capped at 200 bytes; longer lines are cut off
            // silently.
            final byte[] reply = new byte[200];
            int replyLen = 0;
            int newlinesSeen = 0;
            boolean headerDone = false;
            // Read until a blank line ends the response, keeping only the status line.
            while (newlinesSeen < 2)
            {
                // Each read blocks; end of stream before the blank line aborts the handshake.
                final int i = in.read();
                if (i < 0)
                {
                    throw new APIException("Unexpected EOF from Proxy");
                }
                if (i == '\n')
                {
                    // The first '\n' marks the end of the status line, so later header lines are
                    // read and discarded. Example: "HTTP/1.1 200 OK\r\nVia: x\r\n\r\n" keeps
                    // "HTTP/1.1 200 OK".
                    headerDone = true;
                    ++newlinesSeen;
                }
                else if (i != '\r')
                {
                    // Any byte other than CR or LF resets the count, so the loop exits only after
                    // two line feeds in a row, ignoring carriage returns, which is the blank line
                    // after the headers.
                    newlinesSeen = 0;
                    if (!headerDone && replyLen < reply.length)
                    {
                        reply[replyLen++] = (byte)i;
                    }
                }
            }

            String replyStr;
            try
            {
                replyStr = new String(reply, 0, replyLen, "ASCII7");
            }
            catch (final UnsupportedEncodingException ignored)
            {
                replyStr = new String(reply, 0, replyLen);
            }
            if (LOG.isTraceEnabled())
            {
                LOG.trace("Receiving {} from HTTP Proxy", replyStr);
            }
            final Matcher matcher = PROXY_RESPONSE.matcher(replyStr);
            if (!matcher.find())
            {
                throw new APIException("Unable to tunnel through " + theHost + ":" + thePort + ".  Proxy returns \""
                        + replyStr + "\"");
            }
            // Set just before returning so the finally block leaves the channel open for the
            // caller, still in blocking mode with the read timeout applied.
            handshakeDone = true;
            return tunnel;
        }
        catch (final IOException ex)
        {
            // I/O failures, including failures to connect, write or read, are wrapped so callers
            // see only APIException.
            throw new APIException("HTTP Proxy Tunnel Handshake Failed", ex);
        }
        finally
        {
            // On any failure after the channel was opened, the half-set-up channel is closed here
            // so it does not leak.
            if (!handshakeDone && tunnel != null)
            {
                try
                {
                    tunnel.close();
                }
                catch (final IOException ignored)
                {
                    // Nothing more can be done if closing fails.
                }
            }
        }
    }

}
