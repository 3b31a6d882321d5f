package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionProtocol;
import com.dortaria.diffusion.comms.connection.ConnectionResponse;
import com.dortaria.diffusion.io.BufferedChannel;
import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utility methods that help with the processing of TCP based
 * connections when negotiating a Handshake
 */
public final class TCPHandshakeUtils {

  private static final Logger LOG = LoggerFactory.getLogger(TCPHandshakeUtils.class);

  private TCPHandshakeUtils() {
    // Do not instantiate.
  }

  /**
   * Send a Connect request and read response
   *
   * @param type connection type
   * @param bufferedChannel buffered channel
   * @param credentials The credentials (if any) for this connection.
   * @param capabilities the definition of the connection capabilities
   * @param data data (if any) associated with this connection.
   * @return The connection response from the server
   *
   * @throws ConnectionException if unable to read the data
   */
  public static ConnectionResponse connect(
          InternalConnectionType type,
          BufferedChannel bufferedChannel,
          Credentials credentials,
          ConnectionCapabilities capabilities,
          String... data) throws ConnectionException {

    // With assertions disabled, a null value fails in sendConnectRequest and is wrapped as a
    // ConnectionException there.
    assert capabilities != null;
    // Do the wire protocol negotiation.
    sendConnectRequest(type, bufferedChannel, credentials, capabilities, data);

    // Clear the input buffer for the incoming data.
    bufferedChannel.getInputBuffer().position(0).limit(0);

    // Read the protocol versions and session ID
    return readConnectResponse(bufferedChannel);
  }

  /**
   * Create the connection request to send to the server
   *
   * @param type connection type
   * @param bufferedChannel buffered channel
   * @param credentials The credentials (if any) for this connection.
   * @param capabilities the definition of the connection capabilities
   * @param data data (if any) associated with this connection.
   *
   * @throws ConnectionException if there is an errors sending the
   * connection request
   */
  private static void sendConnectRequest(
          InternalConnectionType type,
          BufferedChannel bufferedChannel,
          Credentials credentials,
          ConnectionCapabilities capabilities,
          String... data) throws ConnectionException {

    try {
      // The request must fit in 2048 bytes; an overflow is caught below and reported as a
      // ConnectionException. The wire order is protocol header, type byte, capabilities byte,
      // optional credentials, data items, then a 0 terminator.
      ByteBuffer buffer = ByteBuffer.allocate(2048);
      ConnectionProtocol.putProtocolHeader(buffer);
      buffer.put(type.getByteSignature());

      buffer.put(capabilities.asByte());

      if (credentials != null) {
        populateCredentials(credentials, buffer);
      }

      // Null items are skipped, and byte 2 goes only between items that are written. For example,
      // ("a", null) gives a 0, and ("a", "b") gives a 2 b 0.
      boolean delimiter = false;
      for (String dataItem : data) {
        if (dataItem != null) {
          if (delimiter) {
            buffer.put((byte) 2);
          } else {
            delimiter = true;
          }
          CustomUtf8Encoder.encodeString(dataItem, buffer);
        }
      }
      buffer.put((byte) 0);

      buffer.flip();

      bufferedChannel.write(buffer);
    } catch (Throwable ex) {
      throw new ConnectionException("Unable to send connection request", ex);
    }
  }

  /**
   * Add the credentials to the buffer for sending
   *
   * @param credentials
   *            The credentials to add
   * @param buffer
   *            The communication buffer
   */
  private static void populateCredentials(Credentials credentials, ByteBuffer buffer) {
    // Byte 2 and byte 1 are always written even when a field is null, so credentials with only a
    // password give 2 password 1.
    if (credentials.getUsername() != null) {
      CustomUtf8Encoder.encodeString(credentials.getUsername(), buffer);
    }
    buffer.put((byte) 2);
    if (credentials.getPassword() != null) {
      CustomUtf8Encoder.encodeString(credentials.getPassword(), buffer);
    }
    buffer.put((byte) 1);
  }

  /**
   * Read an outbound connect response
   *
   * @param bufferedChannel buffered channel
   * @return The connection response
   * @throws ConnectionException on fail to read response
   */
  public static ConnectionResponse readConnectResponse(BufferedChannel bufferedChannel) throws ConnectionException {
    return parseConnectResponse(readResponse(bufferedChannel));
  }

  /**
   * Parse the connect response returned from the server while connecting
   *
   * @param buffer The buffer from which to read the data
   *
   * @return The response to the (attempted) connection
   *
   * @throws ConnectionException
   *             on read fail or response failure
   */
  private static ConnectionResponse parseConnectResponse(ByteBuffer buffer) throws ConnectionException {
    // The layout is protocol byte, version, response code, message length size, then the session
    // id up to the limit. Three bytes are needed before the code is read, four before the length
    // size; the session id may be empty.
    if (buffer.limit() == 0) {
      throw new ConnectionException("Empty Connection Response");
    }
    if (buffer.limit() < 3) {
      throw new ConnectionException("Short Connection Response '" + Utils.byteBufferToHex(buffer) + "'");
    }

    //  Read the first byte to make sure it is the magic number
    final byte protocolByte = buffer.get();
    if (protocolByte != 35) {
      throw new ConnectionException("Invalid Returned Protocol Byte " + protocolByte);
    }

    // Get the protocol version number to use
    final int version = buffer.get();
    // The version is a signed byte, so values above 127 read as negative and are rejected along
    // with 0.
    if (version < 1) {
      throw new ConnectionException("Invalid Protocol Version " + version);
    }

    //  Read and verify the connection code
    final byte responseCode = buffer.get();

    if (buffer.limit() < 4) {
      throw new ConnectionException("Short Connection Response '" + Utils.byteBufferToHex(buffer) + "'");
    }

    //  Read and set the message length size
    final int serverMessageLengthSize = buffer.get();

    try {
      // The server's value is pushed into the shared DiffusionVM setting; if that setting refuses
      // it, the refusal is reported as a size mismatch.
      DiffusionVM.INSTANCE.setMessageLengthSize(serverMessageLengthSize);
    } catch (APIException ex) {
      throw new ConnectionException("Message Length Size Mismatch - Remote size is "
          + serverMessageLengthSize + ", Local size is "
          + DiffusionVM.INSTANCE.getMessageLengthSize());
    }

    //  Read the sessionID
    final byte[] responseData = new byte[buffer.limit() - 4];
    buffer.get(responseData);

    final String sessionId = UTF8Utils.bytesUTF8ToString(responseData);

    final ConnectionResponse result = ConnectionResponse.fromWire(responseCode, sessionId, (byte) version);

    // A well-formed response with a failing code is still thrown, carrying the response so callers
    // can read the code.
    if (!result.getCode().isSuccess()) {
      throw new ConnectionException(result, "Connection failed at server");
    }

    return result;
  }

  /**
   * Read a connection response from server
   *
   * @param bufferedChannel buffered channel
   * @return The buffer containing the response
   * @throws ConnectionException on read fail
   */
  private static ByteBuffer readResponse(BufferedChannel bufferedChannel) throws ConnectionException {

    // Getting a block of data from the socket...
    final ByteBuffer buffer = bufferedChannel.getInputBuffer();

    // The response ends at the first 0 byte from the current position. If it is already buffered,
    // no read happens and no timeout is scheduled.
    final int start = buffer.position();
    int terminatorPos = getResponseTerminatorPosition(buffer, start);

    if (terminatorPos < 1) {
      // Cant be sure if we have enough data...
      // wait till we get some more through...
      final long readTimeout = ConfigManager.getConfig().getTimeouts().getConnectionTimeout();

      // Schedule a timeout task for the connection timeout
      ScheduledFuture<?> future = null;
      final ReadTimeout readTimeoutTask = new ReadTimeout(Thread.currentThread());
      try {
        // If the response is not complete within the connection timeout (in milliseconds), the
        // task interrupts this thread; the resulting exception is wrapped below. The finally block
        // cancels the task so it cannot interrupt later work.
        future = ThreadService.schedule(
            readTimeoutTask,
            readTimeout,
            TimeUnit.MILLISECONDS);
      } catch (APIException ex) {
        throw new ConnectionException("Unable to schedule timeout", ex);
      }

      try {
        while (terminatorPos < 1) {
          // Reopen to capacity so the read appends after the data already held. A full buffer
          // means the response is larger than the buffer.
          buffer.limit(buffer.capacity());
          if (!buffer.hasRemaining()) {
            throw new ConnectionException("Buffer too small for connection response");
          }
          final ReadResult result = bufferedChannel.read();
          if (result.bytesRead()) {
            // Only the new bytes are scanned: if 5 bytes arrive and the position is now 12, the
            // scan covers 7 to 11.
            buffer.limit(buffer.position());
            terminatorPos = getResponseTerminatorPosition(buffer, buffer.limit() - result.getBytesRead());

          } else if (result.isEOF()) {
            throw new EOFException("EOF before response read");
          }
        }
      } catch (Exception ex) {
        throw new ConnectionException("Unable to read from channel", ex);
      } finally {
        // Cleanup the timeout so that it doesn't run later on.
        future.cancel(true);
        // A timeout interrupt raised meanwhile is cleared so it does not reach the caller.
        if (readTimeoutTask.finish()) {
          Thread.interrupted();
        }
      }
    }

    // The duplicate shares content with the input buffer, and the returned range excludes the 0
    // terminator.
    final ByteBuffer responseBuffer = buffer.duplicate();
    responseBuffer.position(start);
    responseBuffer.limit(terminatorPos - start);

    // Leave the buffer range just beyond the terminator byte
    buffer.position(terminatorPos + 1);

    return responseBuffer;
  }

  /**
   * Find the position of a response terminator byte.
   *
   * @param buffer to scan for the terminator
   * @param start position in the input buffer.
   * @return return the position of the terminator or -1 if the terminator byte
   * was not in the buffer
   */
  private static int getResponseTerminatorPosition(ByteBuffer buffer, int start) {

    // Returns the first 0 byte found from start up to the limit, or -1 if there is none.
    for (int i = start; i < buffer.limit(); i++) {
      if (buffer.get(i) == 0) {
        return i;
      }
    }

    return -1;
  }

  /**
   * A {@link RunnableTask} that when run is triggered it interrupts
   * the specified thread.
   */
  private static class ReadTimeout implements RunnableTask {

    // Immutable
    private final Thread theThreadToInterrupt;

    private boolean isFinished;
    private boolean hasInterrupted;

    /**
     * Constructor
     *
     * @param threadToInterrupt to which the timeout applies
     */
    ReadTimeout(Thread threadToInterrupt) {
      theThreadToInterrupt = threadToInterrupt;
    }

    @Override
    public synchronized void run() {
      if (isFinished) {
        return;
      }
      LOG.trace("{} timed out", this);
      // The interrupt is how a blocked read in readResponse is abandoned.
      hasInterrupted = true;
      theThreadToInterrupt.interrupt();
    }

    // Stops a later run from interrupting; true if this task has interrupted.
    synchronized boolean finish() {
      isFinished = true;
      return hasInterrupted;
    }

    @Override
    public String toString() {
      return String.format("%s for %s", super.toString(), theThreadToInterrupt);
    }
  }
}
