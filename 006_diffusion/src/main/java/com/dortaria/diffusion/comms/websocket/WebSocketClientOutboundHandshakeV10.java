/*
 * Performs the client side of a WebSocket upgrade for a server connection, then reads the server's
 * first framed reply. doHandShake derives the Sec-WebSocket-Key from generateClientID and works
 * out the accept value it expects back. It writes the request built by getConnectionData, checks
 * the 101 status line and the accept header, then decodes one binary frame carrying a version, a
 * response code and a session id. On success it installs a WebSocketClientMessageChannelV10 on the
 * helper for later traffic. The two key fields are shared state: getConnectionData reads
 * theRequestKey, so it must run after doHandShake has set the keys.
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
import com.dortaria.diffusion.http.WebSocketConstants;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.security.Base64;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

/**
 * A class that handshakes as a client with a specific formatted outbound
 * "socket".
 */
public class WebSocketClientOutboundHandshakeV10 extends ClientOutboundHandshake {

    /**
     * Capability flags sent as the ca query parameter and passed on to the message channel created
     * after a successful handshake.
     */
    private final ConnectionCapabilities capabilities;
    /**
     * Base64 form of the generated client ID; set at the start of doHandShake and written into the
     * request's key header.
     */
    String theRequestKey;
    /**
     * Value expected in the server's accept header: Base64 of the SHA-1 digest of the request key
     * followed by the WebSocket GUID.
     */
    String theResponseKey;

    /**
     * Constructor
     */
    public WebSocketClientOutboundHandshakeV10(
            ServerConnectionImpl connection,
            boolean reconnecting, ConnectionCapabilities capabilities) {
        super(connection, reconnecting);
        this.capabilities = capabilities;
    }

    @Override
    public ConnectionResponse doHandShake(
            OutboundConnectionHelper helper, NIOBufferedChannel channel)
            throws ConnectionException {
        theRequestKey = generateClientID(helper.getServerDetails().getHost());
        theRequestKey = Base64.encode(UTF8Utils
            .stringToBytesUTF8(theRequestKey));
        // The field briefly holds the unhashed concatenation until the digest below overwrites it.
        theResponseKey = theRequestKey + UTF8Utils
            .bytesUTF8ToString(WebSocketConstants.WEBSOCKET_GUID);
        // MessageDigest.digest resets the instance after producing the hash, so the next handshake
        // starts from an empty digest.
        MessageDigest messageDigest = WebSocketConstants.HTTP_SHA1.get();
        messageDigest.update(UTF8Utils.stringToBytesUTF8(theResponseKey));
        theResponseKey = Base64.encode(messageDigest.digest());

        // The request must go out after both keys are computed, because getConnectionData embeds
        // theRequestKey; any write failure is wrapped so callers only see ConnectionException.
        try {
            channel.write(getConnectionData());
        }
        catch (Exception ex) {
            throw new ConnectionException("Unable to write connection data", ex);
        }
        // The alias map is fetched once and shared by the inbound parser and the new message
        // channel, so both resolve topic aliases from the same map.
        TopicAliasMap topicAliasMap = getConnection().getTopicAliasMap();

        // The first header line is taken as the status line and compared case-insensitively with
        // the exact text, so any other status or HTTP version fails the handshake.
        List<String> headers = HTTPDuplexClientOutboundHandshake
                .readHttpHeaders(channel);
        String httpHeader = headers.get(0);
        String httpResponse = "HTTP/1.1 101 Switching Protocols";
        if (!httpHeader.equalsIgnoreCase(httpResponse)) {
            throw new ConnectionException("Response is not " + httpResponse
                + " - " + httpHeader);
        }

        // Search headers for correct Accept key
        String wsResponseAcceptHeader = UTF8Utils.bytesUTF8ToString(
            WebSocketConstants.WEBSOCKET_ACCEPT_BYTES);

        // Only headers that begin with the accept prefix are checked; each one found must carry
        // exactly the expected key after trimming, or the handshake is rejected.
        for (String header : headers) {
            if (!header.startsWith(wsResponseAcceptHeader)) {
                continue;
            }

            String key = header
                    .substring(WebSocketConstants.WEBSOCKET_ACCEPT_BYTES.length)
                    .trim();
            if (!key.equals(theResponseKey)) {
                throw new ConnectionException(
                    "Received invalid websocket security key");
            }
        }

        // Read DMP connection response directly
        ByteBuffer buffer = channel.getInputBuffer();
        // The framed reply is expected to already be in the channel's input buffer after the
        // headers; nothing further is read from the channel here.
        if (!buffer.hasRemaining()) {
            throw new ConnectionException(
                "Connection failed: empty response");
        }

        // Check for WS Frame
        byte framePrefix = buffer.get();
        // -127 is 0x81, meaning FIN set with the binary opcode, the same prefix the V10 channel
        // writes.
        if (framePrefix != -127) {
            throw new ConnectionException(
                "Did not receive WS frame prefix");
        }

        byte lenByte = buffer.get();
        // The low seven bits give the payload length; 126 means a 16-bit unsigned length follows
        // and 127 means a 64-bit one. For example, 0x09 gives 9, while 126 followed by 0x01 0x2C
        // gives 300. The mask bit is ignored here.
        long length = lenByte & 0x7f;
        if (length == 126) {
            length = buffer.getShort() & 0xffff;
        }
        else if (length == 127) {
            length = buffer.getLong();
        }


        // The payload is one version digit, a comma, three response-code digits, a comma, then the
        // session id. For the payload "4,100,ABC", version is 4, code is 100 and the session id is
        // ABC.
        byte[] versionBytes = new byte[1];
        buffer.get(versionBytes);
        byte version = Byte.parseByte(UTF8Utils.bytesUTF8ToString(versionBytes));

        buffer.get(); // read the comma

        byte[] responseBytes = new byte[3];
        buffer.get(responseBytes);
        byte responseCode = Byte
                .parseByte(UTF8Utils.bytesUTF8ToString(responseBytes));
        buffer.get(); // Read off the following comma

        // Remaining bytes are the session id, after the version byte, the
        // 3 bytes of the response code and two commas
        if (length < 6 || length - 6 > buffer.remaining()) {
            throw new ConnectionException(
                "Invalid WS frame length: " + length);
        }
        // The six fixed bytes (version, code and two commas) are subtracted so that only the
        // session id is copied; in the example above 9 - 6 = 3 bytes.
        byte[] data = new byte[( int ) length - 6];

        buffer.get(data);

        String sessionId = UTF8Utils.bytesUTF8ToString(data);

        // fromWire builds the result from the parsed code, session id and version; a non-success
        // code is raised as a ConnectionException that carries the result.
        ConnectionResponse result = ConnectionResponse.fromWire(responseCode,
            sessionId, version);
        if (!result.getCode().isSuccess()) {
            throw new ConnectionException(result,
                "Web socket connection failed");
        }

        // Set the message channel that will be used going forwards
        int outputBufferSize = helper.getServerDetails()
            .getOutputBufferSize();
        // Output buffers are sized from the server details and obtained under the Client name,
        // then handed to the new channel.
        ThreadLocalBuffers tlb = ThreadLocalBuffers
            .getInstance("Client", outputBufferSize);

        // From here on the helper uses the V10 channel, which writes each message as its own
        // WebSocket frame and reads through WebSocketMessageBufferUnpackerV10.
        helper.setMessageChannel(
            new WebSocketClientMessageChannelV10(channel, capabilities,
                new WebSocketMessageToClientParser(topicAliasMap),
                topicAliasMap, tlb));

        return result;
    }

    /**
     * Writes connection data into a byte buffer
     */
    private ByteBuffer getConnectionData() {
        // The buffer size is fixed: 1024 bytes for the request line and headers, plus room for the
        // URL-encoded topics and credentials. With 10 characters of topics and credentials, that
        // is 1024 + 90 = 1114 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1024 + variableDataLength());
        WebSocketServerDetailsImpl serverDetails = (WebSocketServerDetailsImpl)getConnection()
                                                                                .getServerDetails();
        URI uri = serverDetails.getURI();

        CustomUtf8Encoder.encodeString("GET ", buffer);
        CustomUtf8Encoder.encodeString(uri.getPath(), buffer);
        // Query parameters follow the URI path: v=4, a ty value chosen by whether this VM is an
        // introspector, and the capability byte written as a signed decimal.
        CustomUtf8Encoder.encodeString("?v=4", buffer);
        if (DiffusionVM.INSTANCE.isIntrospector()) {
            CustomUtf8Encoder.encodeString("&ty=WI", buffer);
        }
        else {
            CustomUtf8Encoder.encodeString("&ty=WJ", buffer);
        }
        CustomUtf8Encoder.encodeString("&ca=" + Byte.toString(capabilities.asByte()), buffer);

        // Topics are added only when the set is non-empty, as one URL-encoded string of the set's
        // toString form.
        TopicSet topics = getConnection().getTopics();

        if (!topics.isEmpty()) {
            CustomUtf8Encoder.encodeString("&t=", buffer);
            String topic;

            // The fallback uses the platform default encoding and is reached only if UTF-8 is
            // reported as unsupported.
            try {
                topic = URLEncoder.encode(topics.toString(), "UTF-8");
            }
            catch (UnsupportedEncodingException ignore) {
                topic = URLEncoder.encode(topics.toString());
            }

            CustomUtf8Encoder.encodeString(topic, buffer);
        }

        // On reconnection, the connection's current identity is sent as the c parameter without
        // URL encoding.
        if (isReconnecting()) {
            CustomUtf8Encoder.encodeString("&c=", buffer);
            CustomUtf8Encoder.encodeString(getConnection().getIdentity(),
                buffer);
        }

        // Username and password are each URL-encoded and appended only when non-null, so either
        // may be sent without the other.
        Credentials credentials = getConnection().getCredentials();

        if (credentials != null) {
            if (credentials.getUsername() != null) {
                CustomUtf8Encoder.encodeString("&username=", buffer);
                String userName;
                try {
                    userName =
                        URLEncoder.encode(credentials.getUsername(), "UTF-8");
                }
                catch (UnsupportedEncodingException ignore) {
                    userName = URLEncoder.encode(credentials.getUsername());
                }
                CustomUtf8Encoder.encodeString(userName, buffer);
            }
            if (credentials.getPassword() != null) {
                CustomUtf8Encoder.encodeString("&password=", buffer);
                String password;
                try {
                    password =
                        URLEncoder.encode(credentials.getPassword(), "UTF-8");
                }
                catch (UnsupportedEncodingException ignore) {
                    password = URLEncoder.encode(credentials.getPassword());
                }
                CustomUtf8Encoder.encodeString(password, buffer);
            }
        }

        // This ends the request line; each header line after it ends with CRLF, and a second CRLF
        // after the key header ends the request.
        CustomUtf8Encoder.encodeString(" HTTP/1.1", buffer);
        // Switch to web socket protocol
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);

        // Upgrade to WS
        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);

        // Add host
        CustomUtf8Encoder.encodeString("Host: " + uri.getHost() +
            (uri.getPort() == -1 ? "" : ":" + uri.getPort()), buffer);
        buffer.put(HTTPConstants.CRLF);

        // Set WS version
        buffer.put(WebSocketConstants.SEC_WEBSOCKET_VERSION_BYTES);
        CustomUtf8Encoder.encodeString("6", buffer);
        buffer.put(HTTPConstants.CRLF);

        // Set the origin
        buffer.put(WebSocketConstants.SEC_WEBSOCKET_ORIGIN_BYTES);
        CustomUtf8Encoder.encodeString(serverDetails.getOrigin(), buffer);
        buffer.put(HTTPConstants.CRLF);

        // Sec-websocket-key = base64 encoded client ID;
        buffer.put(WebSocketConstants.SEC_WEBSOCKET_KEY_BYTES);

        CustomUtf8Encoder.encodeString(theRequestKey, buffer);
        buffer.put(HTTPConstants.CRLF);
        buffer.put(HTTPConstants.CRLF);

        // Flipped so the channel writes from position 0 up to the last byte added.
        buffer.flip();
        return buffer;
    }

    /**
     * Room for the topics and credentials once URL encoded: at most 9 bytes a character.
     */
    private int variableDataLength() {
        // The count uses String.length, that is UTF-16 units, of the topics text, the username and
        // the password; null credentials add nothing.
        int length = getConnection().getTopics().toString().length();
        Credentials credentials = getConnection().getCredentials();
        if (credentials != null) {
            if (credentials.getUsername() != null) {
                length += credentials.getUsername().length();
            }
            if (credentials.getPassword() != null) {
                length += credentials.getPassword().length();
            }
        }
        return 9 * length;
    }

    /**
     * A single SecureRandom shared by all instances and used only by generateClientID.
     */
    private final static Random theRandom = new SecureRandom();

    /**
     * Mixes a random long with the current time and the host name's hash, then makes the result
     * non-negative. It renders the value in base 36 after the VM name and a hyphen: r = 35 gives
     * the suffix z, and r = 36 gives 10.
     */
    public static String generateClientID(String remoteHostName) {

        long r = theRandom.nextLong();
        r ^= System.currentTimeMillis();
        r ^= remoteHostName.hashCode();

        if (r < 0)
            r = -r;

        String id = Long.toString(r, 36);

        return DiffusionVM.INSTANCE.getVMName() + "-" + id;
    }

}
