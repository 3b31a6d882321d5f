package com.dortaria.diffusion.oracle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * This is the client used to publish messages to an Event Publisher.
 */
public class OracleEventPublisherClient {
  /**
  * the message delimiter.
  */
  private static final char MESSAGE_DELIM = '\000';

  /**
  * the 001 ascii character that is used to separate the different
  * parts of a message.
  */
  private static final char RECORD_DELIM = '\001';

  /**
   * The type for EventPublisher requests
   */
  public static final int PUBLISHER_MESSAGE_TYPE = 10;

  /**
   * The type for EventPublisher responses
   */
  public static final int CONNECT_RESPONSE_TYPE = 11;

  /**
   * The acknowledgment bytes for the socket connection.
   */
  private static byte[] SOCKET_ACK_BYTES_WITH_DELIM = new byte[] {
      0x4e, 0x61, 0x72, 0x66, 0x21, 0x00 };

  /**
   * Sends a message on a topic to the Event Publisher.
   *
   * @param server     the host
   * @param port       the port
   * @param topic      the topic that the message go to
   * @param message    the message
   * @throws Exception an error occured.
   */
    public static void sendMessage(String server,int port,String topic,String message) throws Exception {


        // A new connection is opened for each message and closed once the message has been
        // written.
        Socket socket =  new Socket(server,port);
        try {
        DataInputStream theInputStream = new DataInputStream(
            socket.getInputStream());

        DataOutputStream theOutputStream = new DataOutputStream(
            socket.getOutputStream());

        // The handshake bytes already end with the 0x00 message delimiter, so the server receives
        // a complete frame.
        theOutputStream.write(SOCKET_ACK_BYTES_WITH_DELIM);
        theOutputStream.flush();

        // The reply is read up to its 0x00 delimiter and is capped at 100 bytes. Its first byte
        // must equal CONNECT_RESPONSE_TYPE (11).
        byte[] response = readInputOfMaxLength(theInputStream, 100);

        // check the connect response type
        if (response.length == 0 || response[0] != CONNECT_RESPONSE_TYPE) {

            throw new IOException(
                    "Invalid response from event publisher");
        }

        StringBuilder builder = new StringBuilder();


        // The frame is a newline, 0x01, the topic, 0x01, the message, then 0x00. For topic "a" and
        // message "b" the bytes are 0x0A 0x01 'a' 0x01 'b' 0x00. A topic or message containing
        // 0x01 or 0x00 shifts these boundaries.
        builder.append('\n');
        builder.append(RECORD_DELIM);
        builder.append(topic);
        builder.append(RECORD_DELIM);
        builder.append(message);
        builder.append(MESSAGE_DELIM);


        // The frame is encoded in UTF-8, the charset of message headers and the default charset
        // of message data, so characters outside ASCII are sent whole.
        theOutputStream.write(builder.toString().getBytes("UTF-8"));

        } finally {
            socket.close();
        }


    }

  /**
   * Read input util the delimiter is detected or until the max number of characters
   * have been read.
   *
   * @param inputStream the input stream
   * @param max         the maximum number of bytes to read
   * @return            the byte array
   * @throws IOException  an error occured
   */
  private static byte[] readInputOfMaxLength(InputStream inputStream, int max) throws IOException {
    byte[] data = new byte[max];
    int index = 0;
    int x;

    // The delimiter is stored too, so the payload can be at most max - 1 bytes. With max 100, a
    // reply of 99 bytes plus 0x00 fits, but 100 bytes plus 0x00 throws "Message too large".
    do {
      x = inputStream.read();
      if (x == -1) {
        throw new IOException("End of Stream Exception");
      } else if (index == max) {
        // breach of message size limit
        throw new IOException("Message too large");
      } else {
        data[index++] = (byte) x;
      }
    } while (x != MESSAGE_DELIM);

    // remove the 00 delimiter from the data.
    int len = index - 1;
    // len drops the trailing delimiter, so a reply that is only 0x00 yields an empty array.
    byte[] packet = new byte[len];
    System.arraycopy(data, 0, packet, 0, len);

    return packet;
  }

}
