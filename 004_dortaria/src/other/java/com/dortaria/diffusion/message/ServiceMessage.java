package com.dortaria.diffusion.message;

import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.sender.ServiceException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalMessage} implementation that wraps around a message
 * targeted at a service, rather than a channel or topic.
 *
 */
@Immutable
public abstract class ServiceMessage implements InternalMessage {
  /**
   * Represents the mode of a service message
   *
   */
  public static enum Mode implements EncodedEnum<Byte> {
    ERROR(0),
    REQUEST(1),
    RESPONSE(2);

    /**
     * Converts a received byte back to a Mode. The values 0, 1 and 2 must stay distinct.
     */
    public static final Converter<Byte, Mode> BYTE_CONVERTER = Converter.forClass(Mode.class);

    private final byte value;

    private Mode(int value) {
      this.value = (byte) value;
    }

    @Override
    public Byte getValue() {
      return value;
    }
  }

  /**
   * Parse a service request.
   *
   * @param buffer the buffer to parse
   * @return a message
   */
  public final static ServiceMessage parseServiceRequest(ByteBuffer buffer) {
    return new ServiceRequestMessage(ByteBufferIBytes.wrapBuffer(buffer));
  }

  /**
   * Parse a service response.
   *
   * @param buffer the buffer to parse
   * @return the message
   */
  public final static ServiceMessage parseServiceResponse(ByteBuffer buffer) {
    return new ServiceResponseMessage(ByteBufferIBytes.wrapBuffer(buffer));
  }

  /**
   * Parse a service error
   *
   * @param buffer the buffer to parse
   * @return the message
   */
  public final static ServiceMessage parseServiceError(ByteBuffer buffer) {
    return new ServiceErrorMessage(ByteBufferIBytes.wrapBuffer(buffer));
  }

  /**
   * Create a request message
   *
   * @param commandHeader
   * @param serialiser
   * @param command
   * @return the message
   */
  public static <C> ServiceMessage createRequest(CommandHeader commandHeader,
      Serialiser<? super C> serialiser, C command) {
    return new ServiceRequestMessage(serialise(commandHeader, serialiser, command));
  }

  /**
   * Create a response message
   *
   * @param commandHeader
   * @param serialiser
   * @param command
   * @return the message
   */
  public static <C> ServiceMessage createResponse(CommandHeader commandHeader,
      Serialiser<? super C> serialiser, C command) {
    return new ServiceResponseMessage(serialise(commandHeader, serialiser, command));
  }

  /**
   * Create an error message
   *
   * @param commandHeader
   * @param serialiser
   * @param command
   * @return the message
   */
  public static <C> ServiceMessage createError(CommandHeader commandHeader,
      Serialiser<? super C> serialiser, C command) {
    return new ServiceErrorMessage(serialise(commandHeader, serialiser, command));
  }

  /**
   * Serialise the header and a command into an output stream
   *
   * @param commandHeader
   * @param serialiser
   * @param command
   * @return the output stream
   */
  private static <C> IBytesOutputStream serialise(CommandHeader commandHeader,
      Serialiser<? super C> serialiser, C command) {
    // Body layout is the int32 service id, then the int64 conversation id, then the command.
    // parseCommandHeader reads them back in this same order.
    final IBytesOutputStream body = new IBytesOutputStreamImpl();

    try {
      EncodedDataCodec.writeInt32(body, commandHeader.getServiceID());
      EncodedDataCodec.writeInt64(body, commandHeader.getConversationID().getId());
      serialiser.write(body, command);
    } catch (IOException e) {
      // The checked IOException becomes a ServiceException, so the create methods declare no
      // checked exception.
      throw new ServiceException("Failed to serialise service message", e);
    }
    return body;
  }

  /**
   * Parse a header from the stream
   *
   * @param in the stream
   * @return the header
   * @throws ParseMessageException
   */
  public CommandHeader parseCommandHeader(InputStream in) throws ParseMessageException {
    // The read order must match serialise(): service id first, then conversation id.
    try {
      final int serviceID = EncodedDataCodec.readInt32(in);
      final ConversationId cid = new ConversationId(EncodedDataCodec.readInt64(in));
      return new CommandHeader(serviceID, cid);
    } catch (IOException e) {
      throw new ParseMessageException("Failed to parse command header", e);
    }
  }

  /**
   * Size of the header written before the data: a size int, the message type
   * byte and the encoding byte.
   */
  private static final int SIZE_OF_OPTIONS = 6;

  private final IBytes data;

  /**
   * Constructor
   *
   * @param data
   */
  protected ServiceMessage(IBytes data) {
    this.data = data;
  }

  @Override
  public final int reportedSize() {
    // Example: 100 bytes of data report 106, the 4-byte size plus the type and encoding bytes.
    return size() + SIZE_OF_OPTIONS;
  }

  @Override
  public final int size(ConnectionInfo connectionInfo) {
    // The size is the same for every connection. The connection info is not used.
    return size();
  }

  /**
   * @return the size of the message data, not including the header.
   */
  protected int size() {
    return data.length();
  }

  @Override
  public final void lock() {
    // nothing to lock, ServiceMessage is immutable
  }

  @Override
  public final boolean isLocked() {
    // This is always true, because lock() has nothing to do.
    return true;
  }

  @Override
  public final String describeMessage(boolean full) {
    try {
      // Only the header is decoded. A body too short for it yields the "Bad service message" text
      // instead of an exception.
      return parseCommandHeader(data.newInputStream()).toString();
    } catch (ParseMessageException e) {
      return "Bad service message: " + e.getMessage();
    }
  }

  @Override
  public final void writeWithDPTHeader(ByteBuffer destination, ConnectionInfo connectionInfo) {
    // The order is the length (data plus 6), the type, the encoding, any prelude, then the body.
    destination.putInt(size() + SIZE_OF_OPTIONS);
    destination.put(getMessageType());
    destination.put(MessageEncoding.NO_ENCODING.toEncodingByte());

    writeDataPrelude(destination);

    // write out command body
    data.copyTo(destination);
  }

  @Override
  public final void write(ByteBuffer destination, ConnectionInfo connectionInfo) {
    // This form has no length or encoding byte, only the type byte before the data.
    destination.put(getMessageType());

    writeDataPrelude(destination);

    data.copyTo(destination);
  }

  @Override
  public final void write(OutputStream stream, ConnectionInfo connectionInfo) throws IOException {
    // The stream form writes neither the type nor a length.
    writeDataPrelude(stream);
    data.copyTo(stream);
  }

  @Override
  public final void writeWithPollingHeader(OutputStream stream, ConnectionInfo connectionInfo) throws IOException {
    // The length written here is size() alone, without the 6 counted by reportedSize().
    stream.write(getMessageType());
    InternalMessageImpl.writeIntBigEndian(stream, size());

    writeDataPrelude(stream);

    data.copyTo(stream);
  }

  /**
   * Hook for subclasses to write data before the body.
   *
   * @param destination
   */
  protected void writeDataPrelude(ByteBuffer destination) {
    // do nothing
  }

  /**
   * Hook for subclasses to write data before the body.
   *
   * @param stream
   * @throws IOException
   */
  protected void writeDataPrelude(OutputStream stream) throws IOException {
    // do nothing
  }

  /**
   * @return the mode of the message
   */
  public abstract Mode getMode();

  /**
   * @return the body of the message
   */
  public final IBytes getBody() {
    return data;
  }

  @Override
  public final String toString() {
    return describeMessage(true);
  }

  /**
   * Implementation for a service request
   */
  private static final class ServiceRequestMessage extends ServiceMessage {
    private ServiceRequestMessage(IBytes data) {
      super(data);
    }

    @Override
    public byte getMessageType() {
      // Type bytes 0/1/2 do not match Mode values: a request is type 0 but Mode.REQUEST encodes as
      // 1.
      return 0;
    }

    @Override
    public Mode getMode() {
      return Mode.REQUEST;
    }
  }

  /**
   * Implementation for a service response
   */
  private static final class ServiceResponseMessage extends ServiceMessage {
    private ServiceResponseMessage(IBytes data) {
      super(data);
    }

    @Override
    public byte getMessageType() {
      return 1;
    }

    @Override
    public Mode getMode() {
      return Mode.RESPONSE;
    }
  }

  /**
   * Implementation for a service error
   */
  private static final class ServiceErrorMessage extends ServiceMessage {
    private ServiceErrorMessage(IBytes data) {
      super(data);
    }

    @Override
    public byte getMessageType() {
      return 2;
    }

    @Override
    public Mode getMode() {
      return Mode.ERROR;
    }
  }
}
