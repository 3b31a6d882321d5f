/*
 * Performs the client side of a WebSocket upgrade and reads the server's first frame as the
 * connection reply. doHandShake derives a request key from a generated client ID, works out the
 * accept value the server must return, writes the GET request built by getConnectionData and then
 * checks the status line and any accept header. It then reads the first frame from the channel's
 * input buffer: a one-digit version, a three-digit code that must be 100 and the remaining text as
 * data. On success it installs a WebSocketClientMessageChannelV10 on the helper. theRequestKey
 * must be set before getConnectionData runs, and the order of steps in doHandShake ensures this.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.internal.ServerConnectionImpl;
import com.dortaria.diffusion.api.internal.connection.WebSocketServerDetailsImpl;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.clients.ClientIDGenerator;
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

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;

public class WebSocketClientOutboundHandshakeV10
    extends ClientOutboundHandshake
{
    /**
     * The key sent to the server
     */
    String theRequestKey;

    /**
     * The expected returned server key
     */
    String theResponseKey;

    /**
     * Constructor
     *
     * @param connection the underlying connection
     * @param isReconnection Is this a reconnection from an existing client?
     */
    public WebSocketClientOutboundHandshakeV10(ServerConnectionImpl connection, boolean isReconnection)
    {
        super(connection, isReconnection);
    }

    /**
     * 
     * @see ClientOutboundHandshake#doHandShake(OutboundConnectionHelper,
     *      NIOBufferedChannel)
     *
     * @return The connection response
     */
    @Override
    public ConnectionResponse doHandShake(OutboundConnectionHelper helper,
                                          NIOBufferedChannel channel)
        throws ConnectionException
    {
        // The request key is the Base64 form of a client ID generated from the server host; it is
        // sent in the key header by getConnectionData.
        theRequestKey =  ClientIDGenerator.generateClientID(helper.getServerDetails().getHost());
        theRequestKey = Base64.encode(theRequestKey.getBytes());

        // The expected accept value is Base64 of the SHA-1 digest of the request key followed by
        // WEBSOCKET_GUID; it is compared against the server's accept header below.
        theResponseKey = theRequestKey + new String(WebSocketConstants.WEBSOCKET_GUID);
        MessageDigest messageDigest = WebSocketConstants.HTTP_SHA1.get();
        messageDigest.update(theResponseKey.getBytes());
        theResponseKey = Base64.encode(messageDigest.digest());

        try
        {
            // The request must be written before the response headers are read; any failure is
            // wrapped in a ConnectionException.
            channel.write(getConnectionData());
        }
        catch(Exception e)
        {
            throw new ConnectionException("Unable to write connection data", e);
        }

        TopicAliasMap topicAliasMap = getConnection().getTopicAliasMap();

        // Get the headers, then check them
        List<String> headers = HTTPDuplexClientOutboundHandshake.readHttpHeaders(channel);
        // The first header line must equal the expected response line, ignoring case.
        String httpHeader = headers.get(0);
        String httpResponse = new String(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_V10_BYTES);
        if(!httpHeader.equalsIgnoreCase(httpResponse))
        {
            throw new ConnectionException("Response is not " + httpResponse + " - " + httpHeader);
        }
        String acceptHeader = new String(WebSocketConstants.WEBSOCKET_ACCEPT_BYTES);
        // Each header that starts with the accept prefix must carry exactly the expected key; a
        // response with no such header passes this loop.
        for(String header : headers)
        {
            if(header.startsWith(acceptHeader))
            {
                String acceptValue = header.substring(WebSocketConstants.WEBSOCKET_ACCEPT_BYTES.length).trim();
                if(!acceptValue.equals(theResponseKey))
                {
                    throw new ConnectionException("Received invalid websocket security key");
                }
            }
        }
        ConnectionResponse response = new ConnectionResponse();
        ByteBuffer buffer = channel.getInputBuffer();

        // The server's first frame is read from the bytes already in the input buffer, so at least
        // one byte must be there.
        if(!buffer.hasRemaining())
        {
            throw new ConnectionException("Connection failed: empty response");
        }
        // Check for web socket frame
        byte b = buffer.get();
        // The reply frame must open with 0x81, the same frame byte the unpacker requires.
        if(b != (byte)0x81)
        {
            throw new ConnectionException("Did not receive WS frame prefix");
        }
        byte lengthByte = buffer.get();
        // The mask bit is dropped and no mask key is read; 126 means a 2-byte unsigned length
        // follows and 127 an 8-byte length.
        long length = lengthByte & 0x7f;
        if(length == 126)
        {
            length = buffer.getShort() & 0xffff;
        }
        else if(length == 127)
        {
            length = buffer.getLong();
        }

        // A single digit; a non-digit makes parseInt throw NumberFormatException rather than
        // ConnectionException.
        byte[] versionBytes = new byte[1];
        buffer.get(versionBytes);
        response.setResponseVersion(Integer.parseInt(new String(versionBytes)));

        // Get the space separator
        buffer.get();

        byte[] code = new byte[3];
        buffer.get(code);
        // Three digits are parsed and narrowed to a byte; only 100 is accepted.
        byte responseCode = (byte)Integer.parseInt(new String(code));
        if(responseCode != 100)
        {
            throw new ConnectionException(responseCode, "Web socket connection failed");
        }
        response.setResponseCode(responseCode);

        // Get the space separator
        buffer.get();

        // The 6 covers the version digit, the two spaces and the three code digits; a frame of
        // length 20 leaves 14 bytes of data.
        byte[] metaData = new byte[((int)length) - 6];
        buffer.get(metaData);
        response.setData(new String(metaData));

        // The same TopicAliasMap goes to both the message channel and its parser.
        helper.setMessageChannel(new WebSocketClientMessageChannelV10(channel,
                                           ConnectionCapabilities.ALL_CAPABILITIES,
                                           new WebSocketMessageToClientParser(topicAliasMap), topicAliasMap));
        return response;
    }

    /**
     * 
     * @return The bytes representing the connection upgrade to websocket
     */
    private ByteBuffer getConnectionData()
    {
        // 1024 bytes hold the request line and the fixed headers; room for the encoded topic set,
        // credentials and client ID is added to that.
        ByteBuffer buffer = ByteBuffer.allocate(1024 + variableDataLength());

        // The server details must be a WebSocketServerDetailsImpl, or the cast throws.
        WebSocketServerDetailsImpl serverDetails = (WebSocketServerDetailsImpl)getConnection().getServerDetails();
        URI uri = serverDetails.getURI();
        // The request line is the URI path followed by a query string of v and ty, then optional
        // t, c, username and password parameters.
        buffer.put("GET ".getBytes());
        buffer.put(uri.getPath().getBytes());

        // Add version
        buffer.put("?v=4".getBytes());

        // Add type
        if(DiffusionVM.INSTANCE.isIntrospector())
        {
            // The connection type value is WI when the VM is an introspector and WJ otherwise.
            buffer.put("&ty=WI".getBytes());
        }
        else
        {
            buffer.put("&ty=WJ".getBytes());
        }

        // Add topic set
        TopicSet topics = getConnection().getTopics();
        if(!topics.isEmpty())
        {
            buffer.put("&t=".getBytes());
            String topic;
            try
            {
                // Topic names are URL-encoded as UTF-8, with the default-charset overload as the
                // fallback.
                topic = URLEncoder.encode(topics.toString(), "UTF-8");
            }
            catch(UnsupportedEncodingException ignore)
            {
                topic = URLEncoder.encode(topics.toString());
            }
            buffer.put(topic.getBytes());
        }

        // The client ID is sent only on reconnection, so the server can link this connection to
        // the existing client.
        if(isReconnecting())
        {
            buffer.put("&c=".getBytes());
            buffer.put(getConnection().getClientID().getBytes());
        }

        Credentials credentials = getConnection().getCredentials();
        // Add credentials
        if(credentials != null)
        {
            if(credentials.getUsername() != null)
            {
                buffer.put("&username=".getBytes());
                String userName;
                try
                {
                    userName = URLEncoder.encode(credentials.getUsername(), "UTF-8");
                }
                catch(UnsupportedEncodingException ignore)
                {
                    userName = URLEncoder.encode(credentials.getUsername());
                }
                buffer.put(userName.getBytes());
            }
            if(credentials.getPassword() != null)
            {
                buffer.put("&password=".getBytes());
                String password;
                try
                {
                    password = URLEncoder.encode(credentials.getPassword(), "UTF-8");
                }
                catch(UnsupportedEncodingException ignore)
                {
                    password = URLEncoder.encode(credentials.getPassword());
                }
                buffer.put(password.getBytes());
            }
        }

        buffer.put(" HTTP/1.1".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);
        // The port is written only when present. URI.getPort returns -1 when the URI has no explicit port.
        buffer.put(("Host: " + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort())).getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.SEC_WEBSOCKET_VERSION_BYTES);
        // The version header value written here is "6".
        buffer.put("6".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.SEC_WEBSOCKET_ORIGIN_BYTES);
        buffer.put(serverDetails.getOrigin().getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.SEC_WEBSOCKET_KEY_BYTES);
        buffer.put(theRequestKey.getBytes());
        buffer.put(HTTPConstants.CRLF);
        // A second CRLF ends the header block.
        buffer.put(HTTPConstants.CRLF);

        // flip resets the position to 0 and sets the limit to the bytes written, so the channel
        // writes the whole request.
        buffer.flip();
        return buffer;
    }

    /**
     * Sums the character lengths of the topic set text, user name, password and, on reconnection,
     * the client ID; for 10 characters in total this reserves 90 extra bytes.
     */
    private int variableDataLength()
    {
        int length = getConnection().getTopics().toString().length();
        Credentials credentials = getConnection().getCredentials();
        if(credentials != null)
        {
            if(credentials.getUsername() != null)
            {
                length += credentials.getUsername().length();
            }
            if(credentials.getPassword() != null)
            {
                length += credentials.getPassword().length();
            }
        }
        if(isReconnecting())
        {
            length += getConnection().getClientID().length();
        }
        // A char is at most three UTF-8 bytes, each URL-encoded as three characters.
        return length * 9;
    }
}
