/*
 * Runs the client side of the older WebSocket handshake. getConnectionData builds the upgrade GET
 * request, sized by variableDataLength. Its query carries protocol options, topics, a client ID
 * when reconnecting and percent-encoded credentials, and three generated keys follow. doHandShake
 * writes the request, installs a WebSocketClientMessageChannel on the helper and checks the status
 * line. It then discards the 16-byte challenge digest and parses the connection frame into a
 * ConnectionResponse. The frame it reads matches what the inbound handshake writes: byte 0,
 * version, byte 2, three-digit code, byte 2, client ID, byte 255.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.WebSocketServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.comms.connection.ClientOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.OutboundConnectionHelper;
import com.dortaria.diffusion.comms.http.HTTPDuplexClientOutboundHandshake;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.http.WebSocketConstants;
import com.dortaria.diffusion.http.WebSocketKeys;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Executes the web socket handshake.
 *
 */
public final class WebSocketClientOutboundHandshake
    extends ClientOutboundHandshake {

    /**
     * Constructs the client outbound web socket handshake.
     *
     * @param serverConnection
     *            - the server connection.
     * @param reconnecting
     *            - true if the client is reconnecting to a server, false if
     *            this is the first attempt.
     */
    public WebSocketClientOutboundHandshake(
        ServerConnectionImpl serverConnection,
        boolean reconnecting) {

        super(serverConnection, reconnecting);
    }

    /**
     * Implementation of the outgoing connection.
     *
     * @param helper
     *            methods for finishing the connection
     * @param channel
     *            the channel
     *
     * @return the connection response
     * @throws ConnectionException
     *             if an exception occurs while attempting to connect
     */
    @Override
    public ConnectionResponse doHandShake(
        OutboundConnectionHelper helper,
        NIOBufferedChannel channel) throws ConnectionException {

        try {
            // Write connection data to the server
            channel.write(getConnectionData());
        }
        catch (Exception ex) {
            throw new ConnectionException(
                "Unable to write connection data",
                ex);
        }

        // The message channel is installed before any response bytes are read, and the same alias
        // map feeds both the parser and the channel.
        final TopicAliasMap topicAliasMap =
            getConnection().getTopicAliasMap();

        helper.setMessageChannel(
            new WebSocketClientMessageChannel(
                channel,
                ConnectionCapabilities.ALL_CAPABILITIES,
                new WebSocketMessageToClientParser(topicAliasMap),
                topicAliasMap));

        final List<String> headers =
            HTTPDuplexClientOutboundHandshake.readHttpHeaders(channel);

        // Only the first header line is checked, case-insensitively, against the expected status
        // line.
        final String header = headers.get(0);
        if (!header.equalsIgnoreCase(
            new String(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_BYTES))) {
            throw new ConnectionException(
                "Response is not HTTP/1.1 200 OK - " +
                    header);
        }

        // Skip the 16 byte handshake digest
        final ByteBuffer buffer = channel.getInputBuffer();
        // Assumes the digest starts at index 0 of the input buffer. compact moves the bytes after
        // it to the front, and flip leaves them readable from position 0.
        buffer.position(16);
        buffer.compact();
        buffer.flip();

        final ConnectionResponse connectionResponse =
            new ConnectionResponse();

        // Read the response
        buffer.get();
        byte[] byteArray = new byte[1];
        buffer.get(byteArray);
        connectionResponse.setResponseVersion(
            Integer.parseInt(new String(byteArray)));

        buffer.get();
        byteArray = new byte[3];
        buffer.get(byteArray);
        // Three ASCII digits; a non-digit makes parseInt throw NumberFormatException, which is not
        // wrapped.
        final byte responseCode = (byte) Integer.parseInt(new String(byteArray));
        connectionResponse.setResponseCode(responseCode);

        // Only 100 and 105 are accepted; any other code is carried in the ConnectionException.
        if (responseCode != 100 && responseCode != 105) {
            throw new ConnectionException(
                responseCode,
                "Web socket connection failed");
        }

        buffer.get();
        // Counts bytes up to the 255 terminator, which reads as -1 as a signed byte. Example:
        // 0,'4',2,'1','0','5',2,'a','b',255 gives version 4, code 105 and data "ab". If no
        // terminator arrives, the final get throws BufferUnderflowException.
        int idSize = 0;
        for (
            int i = buffer.position();
            i < buffer.limit() && buffer.get(i) != -1;
            i++) {
            idSize++;
        }
        byteArray = new byte[idSize];
        buffer.get(byteArray);
        connectionResponse.setData(new String(byteArray));
        buffer.get();

        return connectionResponse;
    }

    private ByteBuffer getConnectionData() {
        final WebSocketKeys webSocketKeys = new WebSocketKeys();
        // A fixed 1024 bytes, plus room from variableDataLength for the topics and the encoded
        // credentials.
        final ByteBuffer buffer =
            ByteBuffer.allocate(1024 + variableDataLength());

        final WebSocketServerDetailsImpl serverDetails =
            (WebSocketServerDetailsImpl) getConnection().getServerDetails();
        final URI uri = serverDetails.getURI();

        buffer.put("GET ".getBytes());
        buffer.put(uri.getPath().getBytes());
        buffer.put("?v=4".getBytes());

        // ty is WI when DiffusionVM.INSTANCE.isIntrospector() is true and WJ otherwise. Example:
        // path /p, no topics, a first attempt and no credentials give "GET /p?v=4&ty=WJ HTTP/1.1".
        if (DiffusionVM.INSTANCE.isIntrospector()) {
            buffer.put("&ty=WI".getBytes());
        }
        else {
            buffer.put("&ty=WJ".getBytes());
        }

        final TopicSet topics = getConnection().getTopics();

        if (!topics.isEmpty()) {
            buffer.put("&t=".getBytes());
            buffer.put(topics.toString().getBytes());
        }

        // The earlier client ID is sent as c only when reconnecting.
        if (isReconnecting()) {
            buffer.put("&c=".getBytes());
            buffer.put(getConnection().getClientID().getBytes());
        }

        final Credentials credentials = getConnection().getCredentials();

        // The credentials are percent-encoded in UTF-8, as the server decodes query parameters.
        if (credentials != null) {
            if (credentials.getUsername() != null) {
                buffer.put("&username=".getBytes());
                URIEncoder.percentEncode(credentials.getUsername(), buffer);
            }
            if (credentials.getPassword() != null) {
                buffer.put("&password=".getBytes());
                URIEncoder.percentEncode(credentials.getPassword(), buffer);
            }
        }

        buffer.put(" HTTP/1.1".getBytes());
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);

        // The port is appended only when the URI names one, since getPort returns -1 otherwise.
        buffer.put(("Host: " + uri.getHost() +
            (uri.getPort() == -1 ? "" : ":" + uri.getPort())).getBytes());
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.ORIGIN_BYTES);
        buffer.put(serverDetails.getOrigin().getBytes());
        buffer.put(HTTPConstants.CRLF);

        buffer.put(WebSocketConstants.DIFFUSION_WEB_SOCKET_PROTOCOL);
        buffer.put(HTTPConstants.CRLF);

        // The inbound handshake derives its MD5 answer from these two keys and from key3, which is
        // written after the blank line as the request body.
        buffer.put("sec-websocket-key1".getBytes());
        buffer.put(":".getBytes());
        buffer.put(webSocketKeys.getKey1().getBytes());
        buffer.put(HTTPConstants.CRLF);

        buffer.put("sec-websocket-key2".getBytes());
        buffer.put(":".getBytes());
        buffer.put(webSocketKeys.getKey2().getBytes());
        buffer.put(HTTPConstants.CRLF);

        buffer.put(HTTPConstants.CRLF);
        buffer.put(webSocketKeys.getKey3());

        buffer.flip();

        return buffer;
    }

    /**
     * Room for the topics, and for the credentials once percent-encoded: at most 9 bytes a
     * character.
     */
    private int variableDataLength() {
        // Topics are counted in encoded bytes, credentials in UTF-16 chars. Example: a 3-char
        // username and a 4-char password add 63 bytes to the topic bytes.
        int length = getConnection().getTopics().toString().getBytes().length;
        final Credentials credentials = getConnection().getCredentials();
        if (credentials != null) {
            if (credentials.getUsername() != null) {
                length += 9 * credentials.getUsername().length();
            }
            if (credentials.getPassword() != null) {
                length += 9 * credentials.getPassword().length();
            }
        }
        return length;
    }
}
