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
import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Performs the handshake between HTTP Client and Diffusion Server.
 * <p>
 * The object of this socket handshake is to perform the processing of the
 * state data and configuration information for a new Client connection from
 * the client to the server, and provide suitable responses.
 */
public final class HTTPDuplexClientOutboundHandshake extends ClientOutboundHandshake {

  private final ConnectionCapabilities capabilities;

  /**
   * Constructor
   *
   * @param connection The connection
   * @param isReconnect Flag indicating whether or not we're reconnecting
   * @param capabilities the definition of the connection capabilities
   */
  public HTTPDuplexClientOutboundHandshake(
      ServerConnectionImpl connection,
      boolean isReconnect,
      ConnectionCapabilities capabilities) {
    super(connection, isReconnect);
    this.capabilities = capabilities;
  }

  /**
   * Order matters: the request is written, the response headers are read and checked, and only
   * then is the message channel installed, because the connect response is read through that
   * channel's getChannel().
   */
  @Override
  public ConnectionResponse doHandShake(OutboundConnectionHelper helper, NIOBufferedChannel channel) throws ConnectionException {
    // Write out the connection data for the new connection
    try {
      // getConnectionData() runs inside this try, so an overflow of its fixed buffer or a failed
      // cast is also reported as "Unable to write connection data".
      channel.write(getConnectionData());
    } catch (Throwable ex) {
      throw new ConnectionException("Unable to write connection data", ex);
    }

    // Read the response from the Server.
    final List<String> headers = readHttpHeaders(channel);

    // The list is never empty here because parseHttpHeaders throws when the blank line comes
    // first, so index 0 is the status line. Apart from case it must match exactly.
    String header = headers.get(0);
    if (!header.equalsIgnoreCase("HTTP/1.1 200 OK")) {
      // A status line containing "111" is reported as RESPONSE_REJECTED so callers can tell it
      // apart from other failures; any other status that is not 200 is a plain
      // ConnectionException.
      if (header.contains("111")) {
        throw new ConnectionException(
            ConnectionResponse.RESPONSE_REJECTED,
            "HTTP Duplex connection rejected by server");
      } else {
        throw new ConnectionException("Response is not HTTP/1.1 200 OK - " + header);
      }
    }

    // Lowercasing stops once a match is found. The match is a "transfer-encoding" prefix with
    // "chunked" anywhere on the line, so "Transfer-Encoding: Chunked" is accepted.
    boolean chunkedEncodingFound = false;
    for (int i = 1; i < headers.size(); i++) {
      header = headers.get(i);

      if (!chunkedEncodingFound) {
        header = header.toLowerCase();
        chunkedEncodingFound = header.startsWith("transfer-encoding") && header.indexOf("chunked") > -1;
      }
    }

    if (!chunkedEncodingFound) {
      throw new ConnectionException("Missing response header: (Transfer-Encoding: chunked)");
    }

    // The handshake complete, set the connection message channel.
    final TopicAliasMap topicAliasMap = getConnection().getTopicAliasMap();
    // This wraps the same channel whose input buffer readHttpHeaders left holding only the bytes
    // after the header block, so those bytes are read as the start of the connect response.
    final HTTPDuplexClientMessageChannel messageChannel = new HTTPDuplexClientMessageChannel(
        channel,
        capabilities,
        new TCPMessageToClientParser(new SystemTime(), topicAliasMap),
        topicAliasMap,
        ThreadLocalBuffers.getInstance(
            "Client",
            helper.getServerDetails().getOutputBufferSize()));
    helper.setMessageChannel(messageChannel);

    // Read the protocol versions and session ID
    return TCPHandshakeUtils.readConnectResponse(messageChannel.getChannel());
  }

  /**
   * 1024 bytes hold the request line and the fixed headers; room for the encoded credentials,
   * topics and client ID is added to that.
   */
  private ByteBuffer getConnectionData() {
    ByteBuffer buffer = ByteBuffer.allocate(1024 + variableDataLength());

    URI uri = ((HTTPServerDetailsImpl)getConnection().getServerDetails()).getURI();

    // An empty path is sent as "/".
    final String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    CustomUtf8Encoder.encodeString("POST " + path + " " + "HTTP/1.1", buffer);
    buffer.put(HTTPConstants.CRLF);

    CustomUtf8Encoder.encodeString("User-Agent: DiffusionClient", buffer);
    buffer.put(HTTPConstants.CRLF);

    CustomUtf8Encoder.encodeString("Host: " + uri.getHost() +
        (uri.getPort() == -1 ? "" : ":" + uri.getPort()), buffer);
    buffer.put(HTTPConstants.CRLF);

    CustomUtf8Encoder.encodeString("Transfer-Encoding: chunked", buffer);
    buffer.put(HTTPConstants.CRLF);

    CustomUtf8Encoder.encodeString("m: 3", buffer);
    buffer.put(HTTPConstants.CRLF);

    // The ty value depends only on whether this VM is an introspector.
    if (DiffusionVM.INSTANCE.isIntrospector()) {
      CustomUtf8Encoder.encodeString("ty: I", buffer);
    } else {
      CustomUtf8Encoder.encodeString("ty: J", buffer);
    }
    buffer.put(HTTPConstants.CRLF);

    CustomUtf8Encoder.encodeString("v: 4", buffer);
    buffer.put(HTTPConstants.CRLF);

    // The capabilities byte is sent as signed decimal text, so a byte of 0x90 goes out as "-112".
    CustomUtf8Encoder.encodeString(
        "ca: " + Byte.toString(capabilities.asByte()), buffer);
    buffer.put(HTTPConstants.CRLF);

    Credentials credentials = getConnection().getCredentials();
    if (credentials != null) {
      if (credentials.getUsername() != null) {
        CustomUtf8Encoder.encodeString("username: ", buffer);
        String userName;
        // Values are URL-encoded so they stay on one header line; for example, "a b" is sent as
        // "a+b". The overload with no charset runs only if UTF-8 is reported unsupported.
        try {
          userName = URLEncoder.encode(credentials.getUsername(), "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
          userName = URLEncoder.encode(credentials.getUsername());
        }
        CustomUtf8Encoder.encodeString(userName, buffer);

        buffer.put(HTTPConstants.CRLF);
      }

      if (credentials.getPassword() != null) {
        CustomUtf8Encoder.encodeString("password: ", buffer);
        String password;
        try {
          password = URLEncoder.encode(credentials.getPassword(), "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
          password = URLEncoder.encode(credentials.getPassword());
        }
        CustomUtf8Encoder.encodeString(password, buffer);

        buffer.put(HTTPConstants.CRLF);
      }
    }

    TopicSet topics = getConnection().getTopics();
    // The t header is left out when the set is empty; otherwise the set's toString form is sent
    // URL-encoded.
    if (!topics.isEmpty()) {
      CustomUtf8Encoder.encodeString("t: ", buffer);
      String topic;
      try {
        topic = URLEncoder.encode(topics.toString(), "UTF-8");
      } catch (UnsupportedEncodingException ignore) {
        topic = URLEncoder.encode(topics.toString());
      }
      CustomUtf8Encoder.encodeString(topic, buffer);

      buffer.put(HTTPConstants.CRLF);
    }

    // The c header is only sent when reconnecting, and unlike the other values it is not
    // URL-encoded.
    if (isReconnecting()) {
      String clientID = getConnection().getIdentity();

      CustomUtf8Encoder.encodeString("c: ", buffer);
      CustomUtf8Encoder.encodeString(clientID, buffer);

      buffer.put(HTTPConstants.CRLF);
    }

    // This blank line ends the HTTP headers; the "0" line after it is the only body content
    // written.
    buffer.put(HTTPConstants.CRLF);

    CustomUtf8Encoder.encodeString("0", buffer);
    buffer.put(HTTPConstants.CRLF);

    // Flip so the write covers exactly the bytes from 0 up to what was encoded.
    buffer.flip();
    return buffer;
  }

  /**
   * Room for the topics, credentials and client ID once URL encoded: at most 9 bytes a character.
   */
  private int variableDataLength() {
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
    if (isReconnecting()) {
      length += getConnection().getIdentity().length();
    }
    return 9 * length;
  }

  /**
   * Reads until the blank line that ends the headers. It throws on EOF, on a channel error, or
   * when the buffer fills without finding a complete header block. On return the input buffer
   * holds only the bytes that followed the headers, starting at position 0.
   */
  public static List<String> readHttpHeaders(NIOBufferedChannel channel) throws ConnectionException {
    final ByteBuffer buffer = channel.getInputBuffer();
    final List<String> headers = new ArrayList<>();

    ReadResult read;

    try {
      do {
        // parseHttpHeaders compacts any unfinished line to the front, so reopening the limit
        // appends new data after it. A buffer with no room left means the header block is larger
        // than the buffer.
        buffer.limit(buffer.capacity());
        if (!buffer.hasRemaining()) {
          throw new ConnectionException("Buffer too small for connection headers " +
              buffer);
        }

        read = channel.read();
        if (read.isEOF()) {
          throw new ConnectionException("Unable to read HTTP response headers");
        }

        // Get ready to read
        buffer.flip();
      } while (parseHttpHeaders(buffer, headers));
    } catch (MessageChannelException ex) {
      throw new ConnectionException("Unable to read HTTP response headers", ex);
    }

    // Prepare for the next reader
    buffer.flip();

    return headers;
  }
  /**
   * Parse the HTTP response headers from a buffer
   *
   * @param buffer of fresh data
   * @param headers The reply headers that have been decoded
   *
   * @return true if you need more data, false if we found them all
   * @throws ConnectionException if there are any errors parsing the data
   */
  private static boolean parseHttpHeaders(final ByteBuffer buffer, final List<String> headers)
      throws ConnectionException {

    // The mark tracks the start of the current unfinished line, so a line cut off by the end of
    // the data is kept and re-read whole on the next call. Completed headers stay in the list
    // across calls.
    final StringBuilder header = new StringBuilder();
    buffer.mark();

    int b;
    while (buffer.hasRemaining()) {
      switch (b = buffer.get()) {
        case '\r':
          // A CR at the very end of the data is not consumed for good; the reset below moves back
          // to the line start so the CR is read again with its LF.
          if (buffer.hasRemaining()) {
            if (buffer.get() == '\n') {
              // An empty line ends the header block; if it comes before any line at all, there is
              // no status line.
              if (header.length() == 0) {
                if (headers.isEmpty()) {
                  throw new ConnectionException("No HTTP response headers");
                }

                // We are done here. There is more data...
                buffer.compact();
                return false;
              }

              headers.add(header.toString());
              header.setLength(0);

              buffer.mark();
            } else {
              throw new ConnectionException("Missing CRLF");
            }
          }
          break;
        default:
          header.append((char) b);
          // Any single line longer than 128 characters is rejected, the status line included.
          if (header.length() > 128) {
            throw new ConnectionException("HTTP header is too long: " + header.toString());
          }
          break;
      }
    }

    // Reset the buffer and prepare for the next read
    buffer.reset();
    buffer.compact();

    return true;
  }
}
