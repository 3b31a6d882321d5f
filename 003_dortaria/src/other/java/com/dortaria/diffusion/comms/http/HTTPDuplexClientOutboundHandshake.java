/*
 * Client side of the HTTP duplex handshake. It sends a POST request whose headers carry the
 * connection parameters, credentials and topics, then reads the response headers and requires a
 * 200 status and chunked transfer encoding. It then wraps the channel in an
 * HTTPDuplexClientMessageChannel, registers that with the connector and reads the connect response
 * through it. Header parsing stops at the blank line and leaves any body bytes already received at
 * the start of the input buffer. The request buffer is sized from the variable fields before it is
 * filled.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.HTTPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.connection.ClientOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.OutboundConnectionHelper;
import com.dortaria.diffusion.comms.tcp.TCPHandshakeUtils;
import com.dortaria.diffusion.comms.tcp.TCPMessageToClientParser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class HTTPDuplexClientOutboundHandshake extends ClientOutboundHandshake
{
    /**
     * Constructor.
     *
     * @param theConnection
     * @param reconnecting
     *
     */
    public HTTPDuplexClientOutboundHandshake(ServerConnectionImpl theConnection,
                                             boolean reconnecting) {
        // The reconnecting flag later decides whether the client ID header is sent.
        super(theConnection, reconnecting);
    }

    @Override
    public ConnectionResponse doHandShake(OutboundConnectionHelper connector, NIOBufferedChannel channel) throws ConnectionException
    {
        try {
            // The whole request, headers and body, goes out in one write before any response is
            // read.
            channel.write(getConnectionData());
        } catch (Throwable e) {
            throw new ConnectionException("Unable to write connection data", e);
        }
        List<String> headers = readHttpHeaders(channel);
        // The list is never empty here, because readHttpHeaders throws when no header lines were
        // read.
        String responseLine = headers.get(0);
        // The status line must match exactly apart from case: "http/1.1 200 ok" passes, but extra
        // spaces or a different reason text fail.
        if (!responseLine.equalsIgnoreCase("HTTP/1.1 200 OK")) {
            // A status line containing 111, such as the server's "HTTP/1.1 111 Authentication
            // rejected", becomes a ConnectionException carrying code 111 rather than a plain
            // message.
            if (responseLine.contains("111")) {
                throw new ConnectionException((byte) 111, "HTTP Duplex connection rejected by server");
            }
            throw new ConnectionException("Response is not HTTP/1.1 200 OK - " + responseLine);
        }
        boolean chunkedEncoding = false;

        // Header lines start at index 1, after the status line. Each line is lowercased, so
        // matching ignores case; once a chunked Transfer-Encoding line is found, later lines are
        // skipped. "Transfer-Encoding: chunked" matches, while "Transfer-Encoding: gzip" does not.
        for (int i = 1; i < headers.size(); i++) {
            responseLine = headers.get(i);

            if (!chunkedEncoding) {
                responseLine = responseLine.toLowerCase();
                chunkedEncoding = responseLine.startsWith("transfer-encoding") && responseLine.indexOf("chunked") > -1;
            }

        }

        if (!chunkedEncoding) {
            throw new ConnectionException("Missing response header: (Transfer-Encoding: chunked)");
        }

        HTTPDuplexClientMessageChannel theMessageChannel;

        try {
            TopicAliasMap topicAliasMap =
                getConnection().getTopicAliasMap();
            // The same topic alias map goes to both the parser and the message channel.
            theMessageChannel = new HTTPDuplexClientMessageChannel(channel,
                                                                   ConnectionCapabilities.ALL_CAPABILITIES,
                                                                   new TCPMessageToClientParser(topicAliasMap),
                                                                   topicAliasMap);
            // The message channel is registered with the connector before the connect response is
            // read.
            connector.setMessageChannel(theMessageChannel);
        } catch (Exception ex) {
            throw new ConnectionException("Unable to create message channel", ex);
        }

        // The connect response is read through the channel that the message channel wraps, not
        // through the raw channel.
        ConnectionResponse result = TCPHandshakeUtils.readConnectResponse(theMessageChannel.getChannel());

        return result;
    }
    private ByteBuffer getConnectionData() {
        // 1024 bytes hold the request line and the fixed headers; room for the encoded credentials,
        // topics and client ID is added to that.
        ByteBuffer output = ByteBuffer.allocate(1024 + variableDataLength());

        // The server details must be an HTTPServerDetailsImpl; any other type throws
        // ClassCastException here.
        URI uri = ((HTTPServerDetailsImpl)getConnection().getServerDetails()).getURI();

        // Only the URI path is sent in the request line; an empty path is sent as "/".
        output.put(new StringBuilder().append("POST ").append(uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath()).append(" ").append("HTTP/1.1").toString().getBytes());
        output.put(HTTPConstants.CRLF);

        output.put("User-Agent: DiffusionClient".getBytes());
        output.put(HTTPConstants.CRLF);
        // Port -1 means the URI has no explicit port, so only the host is sent; with port 8080 the
        // header becomes "Host: host:8080".
        output.put(("Host: " + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort())).getBytes());
        output.put(HTTPConstants.CRLF);
        output.put("Transfer-Encoding: chunked".getBytes());
        output.put(HTTPConstants.CRLF);
        output.put("m: 3".getBytes());
        output.put(HTTPConstants.CRLF);
        if (DiffusionVM.INSTANCE.isIntrospector()) {
            output.put("ty: I".getBytes());
        } else {
            output.put("ty: J".getBytes());
        }
        output.put(HTTPConstants.CRLF);
        output.put("v: 4".getBytes());
        output.put(HTTPConstants.CRLF);
        output.put(("ca: " + ConnectionCapabilities.ALL_STRING).getBytes());
        output.put(HTTPConstants.CRLF);

        Credentials credentials = getConnection().getCredentials();
        if (credentials != null) {
            if (credentials.getUsername() != null) {
                output.put("username: ".getBytes());
                String username;
                try {
                    // Values are URL-encoded so that CR, LF or spaces cannot break the header
                    // line; for example, "a b" is sent as "a+b".
                    username = URLEncoder.encode(credentials.getUsername(), "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                    // This fallback uses the platform default encoding. Every Java platform must
                    // support UTF-8, so it is not normally reached.
                    username = URLEncoder.encode(credentials.getUsername());

                }
                output.put(username.getBytes());
                output.put(HTTPConstants.CRLF);
            }
            if (credentials.getPassword() != null) {
                output.put("password: ".getBytes());
                String password;
                try {
                    password = URLEncoder.encode(credentials.getPassword(), "UTF-8");
                } catch (UnsupportedEncodingException ignore) {
                    password = URLEncoder.encode(credentials.getPassword());
                }
                output.put(password.getBytes());
                output.put(HTTPConstants.CRLF);
            }
        }

        TopicSet topics = getConnection().getTopics();
        // The topics header is left out when the topic set is empty.
        if (!topics.isEmpty()) {
            output.put("t: ".getBytes());
            String topic;
            try {
                topic = URLEncoder.encode(topics.toString(), "UTF-8");
            } catch (UnsupportedEncodingException ignore) {
                topic = URLEncoder.encode(topics.toString());
            }
            output.put(topic.getBytes());
            output.put(HTTPConstants.CRLF);
        }

        if (isReconnecting()) {
            String clientID = getConnection().getClientID();
            output.put(("c: ").getBytes());
            // The client ID is sent as it is, without URL encoding.
            output.put(clientID.getBytes());
            output.put(HTTPConstants.CRLF);
        }

        // This blank line ends the header block.
        output.put(HTTPConstants.CRLF);

        // The body is just a chunk-size line of 0.
        output.put("0".getBytes());
        output.put(HTTPConstants.CRLF);
        output.flip();

        return output;
    }

    /**
     * Adds up the characters of each variable field that may be written, then multiplies by nine
     * to allow for URL encoding. For example, username "ab", password "cd" and topics text "x"
     * make 5 characters, so 45 bytes are added to the fixed 1024. The topics text is counted even
     * when the topics header is left out.
     */
    private int variableDataLength() {
        int length = 0;
        Credentials credentials = getConnection().getCredentials();
        if (credentials != null) {
            if (credentials.getUsername() != null) {
                length += credentials.getUsername().length();
            }
            if (credentials.getPassword() != null) {
                length += credentials.getPassword().length();
            }
        }
        length += getConnection().getTopics().toString().length();
        if (isReconnecting()) {
            length += getConnection().getClientID().length();
        }
        // A char is at most three UTF-8 bytes, each URL-encoded as three characters.
        return length * 9;
    }

    /**
     * Read complete HTTP headers, whilst pushing back any body received.
     *
     * @param channel
     * @return HTTP header lines including the status line.
     * @throws ConnectionException if IO issues, or insufficient headers
     */
    public static List<String> readHttpHeaders(NIOBufferedChannel channel) throws ConnectionException
    {
        // Reads from the channel, then parses from the start of the input buffer. An incomplete
        // header block is read again after more data, until the end of the stream; any exception
        // is rethrown as ConnectionException.
        List<String> result = null;
        ByteBuffer input = channel.getInputBuffer();
        try {

            while (result == null) {
                // End of stream before the header block is complete throws here. The catch below
                // wraps that exception again, so it appears as the cause.
                if (channel.read().isEOF()) {
                    throw new ConnectionException("Connection closed before the HTTP response headers");
                }

                input.flip();

                result = readHttpHeaders(input);

                if (result == null) {
                    // Restore the buffer for appending: position at the end of the data read,
                    // limit at capacity.
                    input.position(input.limit());
                    input.limit(input.capacity());
                }
            }
        } catch (Exception e) {
            throw new ConnectionException("Unable to read HTTP response headers", e);
        }
        // An empty list means the first line was blank, i.e. the data began with CRLF.
        if (result.isEmpty()) {
            throw new ConnectionException("No HTTP response headers");
        }
        return result;
    }

    private static List<String> readHttpHeaders (ByteBuffer input) throws ConnectionException
    {
        StringBuilder header = new StringBuilder();
        List<String> result = new ArrayList<String>();
        while (input.hasRemaining()) {
            int c = input.get();
            // A CR must be followed by LF. A CR at the very end of the buffer ends the loop, and
            // the method then returns null.
            if (c == '\r') {
                if (input.hasRemaining()) {
                    c = input.get();
                    if (c == '\n') {
                        // An empty line ends the headers. compact moves the unread body bytes to
                        // the front, and flip makes them readable from position 0; for example, 10
                        // body bytes give position 0 and limit 10.
                        if (header.length() ==0) {
                            // Cleanup the buffer and return
                            input.compact();
                            input.flip();
                            return result;
                        }
                        result.add(header.toString());
                        header = new StringBuilder();
                    } else {
                        // A CR followed by anything other than LF is rejected.
                        throw new ConnectionException("Missing CRLF");
                    }
                }
            } else {
                header.append((char) c);
                // A line longer than 128 characters throws as soon as its 129th character is
                // appended.
                if (header.length() > 128) {
                    throw new ConnectionException("HTTP header is too long: " + header.toString());
                }
            }
        }
        return null;
    }

}
