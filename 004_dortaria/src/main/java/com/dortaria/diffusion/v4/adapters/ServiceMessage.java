package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.sender.ServiceException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.Bytes;
import com.dortaria.diffusion.io.bytes.BytesOutputStream;
import com.dortaria.diffusion.io.bytes.BytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.InternalMessage;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.ParseMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An internal message for service protocol messages.
 *
 */
@Immutable
public final class ServiceMessage implements InternalMessage {
    /*
     * 1 in the following indicates 'version 1' of the format. This consists
     * of the following payload: serviceID: int, mode: byte, conversationID:
     * long, data.
     */
    static final byte SERVICE_TOPIC_BYTE = (byte) '@';
    /**
     * Every encoded message starts with these two bytes, the '@' marker and format version 1.
     * ServiceMessageInterceptorImpl checks both when parsing.
     */
    private static final byte[] V4_HEADER_BYTES = {SERVICE_TOPIC_BYTE, 1};

    private final Bytes data;

    /**
     * Creates a {@link ServiceMessage}.
     *
     * @param <C>
     *            Payload type.
     * @param commandHeader
     *            {@link CommandHeader}.
     * @param commandSerialiser
     *            {@link Serialiser}.
     * @param command
     *            The command.
     * @return The service message.
     */
    public static <C> ServiceMessage create(
        CommandHeader commandHeader,
        Serialiser<? super C> commandSerialiser,
        C command) {
        final BytesOutputStream bytes = new BytesOutputStreamImpl();
        try {
            // The field order must match parseCommandHeader: int32 service ID, mode byte, int64
            // conversation ID, then the serialised command.
            EncodedDataCodec.writeInt32(bytes, commandHeader.getServiceID());
            EncodedDataCodec.writeByte(bytes, commandHeader.getMode().getValue());
            EncodedDataCodec.writeInt64(
                bytes,
                commandHeader.getConversationID().getId());
            commandSerialiser.write(bytes, command);
        }
        catch (IOException ioe) {
            // The IOException is rethrown unchecked, so create declares no checked exception.
            throw new ServiceException(
                "Failed to serialise service message",
                ioe);
        }

        return new ServiceMessage(bytes);
    }

    /**
     * Constructor.
     *
     * @param data
     *            The message payload.
     */
    public ServiceMessage(Bytes data) {
        super();

        this.data = data;
    }

    @Override
    public byte getMessageType() {
        return 21;
    }

    @Override
    public int reportedSize() {
        // add the expected DPT header size
        return size(null) + 6;
    }

    @Override
    public int size(ConnectionCapabilities capabilities) {
        // Capabilities are ignored. The size is the two header bytes plus the payload length.
        return V4_HEADER_BYTES.length + data.length();
    }

    @Override
    public ServiceMessage lock() {
        // The message is already immutable, so lock returns the same instance and isLocked is
        // always true.
        return this;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public String describeMessage(boolean full) {
        try {
            // The payload holds no marker or version bytes, so the command header starts at its
            // first byte.
            final CommandHeader commandHeader =
                parseCommandHeader(data.newInputStream());

            return commandHeader.toString();
        }
        catch (ParseMessageException e) {
            // Something went wrong - just return what we can find.
            // we *must not* throw an exception from this method
            return "Bad service message: " + e.getMessage();
        }
    }

    /**
     * The extra 6 bytes are the int length, the type byte and the encoding byte written below. For
     * example, 40 payload bytes give a length of 2 + 40 + 6 = 48.
     */
    @Override
    public void writeWithDPTHeader(
        ByteBuffer buffer,
        ConnectionCapabilities capabilities) {
        buffer.putInt(size(null) + 6); // add the expected DPT header size
        buffer.put(getMessageType());
        buffer.put(MessageEncoding.NO_ENCODING.toEncodingByte());

        write(buffer, capabilities);
    }

    @Override
    public void write(
        ByteBuffer buffer,
        ConnectionCapabilities capabilities) {
        // The buffer needs at least size(null) bytes remaining, or put throws
        // BufferOverflowException.
        buffer.put(V4_HEADER_BYTES);
        this.data.copyTo(buffer);

    }

    @Override
    public void write(OutputStream out, ConnectionCapabilities capabilities)
        throws IOException {
        out.write(V4_HEADER_BYTES);
        this.data.copyTo(out);
    }

    /**
     * Parse message header.
     *
     * @param in
     *            The input stream.
     * @return {@link CommandHeader}.
     * @throws ParseMessageException
     *             Exception.
     */
    public static CommandHeader parseCommandHeader(InputStream in)
        throws ParseMessageException {
        try {
            // The fields are read in the order create writes them. IOException and
            // IllegalArgumentException both become ParseMessageException, which is the only
            // exception describeMessage catches.
            final int serviceID = EncodedDataCodec.readInt32(in);

            final CommandHeader.Mode mode =
                CommandHeader.Mode.BYTE_CONVERTER.get(
                    EncodedDataCodec.readByte(in));

            final ConversationId cid =
                new ConversationId(EncodedDataCodec.readInt64(in));
            return new CommandHeader(mode, serviceID, cid);
        }
        catch (IOException | IllegalArgumentException e) {
            throw new ParseMessageException("Failed to parse command header", e);
        }
    }

    /**
     * Get the body payload.
     *
     * @return the message {@link Bytes}.
     */
    public Bytes getBody() {
        // This is the payload alone, without the two header bytes.
        return data;
    }

    @Override
    public String toString() {
        // A malformed payload gives a descriptive string here instead of a parse exception.
        return describeMessage(true);
    }

}
