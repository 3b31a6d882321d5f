package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.sender.ServiceException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A message carrying a service invocation.
 */
@Immutable
public final class Protocol4ServiceMessage extends ServiceMessage {

    /**
     * A service message is framed by '@' followed by the byte 1. The interceptor matches exactly
     * these two bytes, so they must stay in step with it.
     */
    static final byte SERVICE_TOPIC_BYTE = (byte) '@';
    private static final byte[] V4_HEADER_BYTES =
            { SERVICE_TOPIC_BYTE, 1 };

    private final Mode mode;

    /**
     * Creates a request service message instance.
     * @param serviceId the service identifier
     * @param cid the conversation id
     * @param commandSerialiser the command serialiser
     * @param command the command object to serialise
     * @return the request service message
     */
    public static <C> Protocol4ServiceMessage createRequest(
        int serviceId, long cid, WriteSerialiser<? super C> commandSerialiser, C command) {
        return new Protocol4ServiceMessage(Mode.REQUEST, serviceId, cid, commandSerialiser, command);
    }

    /**
     * Creates a response service message instance.
     * @param serviceId the service identifier
     * @param cid the conversation id
     * @param commandSerialiser the command serialiser
     * @param command the command object
     * @return the response service message
     */
    public static <C> Protocol4ServiceMessage createResponse(
        int serviceId, long cid, WriteSerialiser<? super C> commandSerialiser, C command) {
        return new Protocol4ServiceMessage(Mode.RESPONSE, serviceId, cid, commandSerialiser, command);
    }

    /**
     * Creates an error service message instance.
     *
     * @param serviceId the service identifier
     * @param cid the conversation id
     * @param reason the cause
     * @param description of the error
     * @return the error service message
     */
    public static Protocol4ServiceMessage createError(int serviceId, long cid, ErrorReason reason, String description) {
        return new Protocol4ServiceMessage(
            Mode.ERROR,
            serialiseError(serviceId, cid, reason, description));
    }

    private <C> Protocol4ServiceMessage(
            Mode mode, int serviceId, long cid,
            WriteSerialiser<? super C> commandSerialiser, C command) {
        // The body is serialised once, here, and kept as immutable bytes. Later changes to the
        // command object do not affect the message.
        this(mode, serialise(mode, serviceId, cid, commandSerialiser, command));
    }

    Protocol4ServiceMessage(Mode mode, IBytes data) {
        super(data);
        this.mode = mode;
    }

    /**
     * The body layout is int32 service id, mode byte, int64 conversation id, then the command.
     * parseConversationId and the interceptor read the fields in this order, so it must not
     * change.
     */
    private static <C> IBytes serialise(
            Mode mode, int serviceId, long cid,
            WriteSerialiser<? super C> commandSerialiser, C command) {
        IBytesOutputStream bytes = new IBytesOutputStreamImpl();
        try {
            EncodedDataCodec.writeInt32(bytes, serviceId);
            EncodedDataCodec.writeByte(bytes, Mode.BYTE_CONVERTER.toByte(mode));
            EncodedDataCodec.writeInt64(bytes, cid);
            commandSerialiser.write(bytes, command);
            return bytes;
        }
        catch (IOException e) {
            // IOException is turned into the unchecked ServiceException, so the factory methods
            // declare no checked exceptions.
            throw new ServiceException("Failed to serialise service message", e);
        }
    }


    /**
     * An error body has the same header with the mode fixed to ERROR. It is followed by the
     * description and then the numeric reason code.
     */
    private static IBytes serialiseError(int serviceId, long cid, ErrorReason reason, String description) {
        IBytesOutputStream bytes = new IBytesOutputStreamImpl();
        try {
            EncodedDataCodec.writeInt32(bytes, serviceId);
            EncodedDataCodec.writeByte(bytes, Mode.BYTE_CONVERTER.toByte(Mode.ERROR));
            EncodedDataCodec.writeInt64(bytes, cid);
            EncodedDataCodec.writeString(bytes, description);
            EncodedDataCodec.writeInt32(bytes, reason.getReasonCode());
            return bytes;
        }
        catch (IOException e) {
            throw new ServiceException("Failed to serialise service message", e);
        }
    }

    @Override
    public long parseConversationId(InputStream in) throws ParseMessageException {
        try {
            // This expects the stream to start at the mode byte, after the service id. The mode is
            // read only to move forward and to reject a bad byte. IllegalArgumentException is also
            // turned into ParseMessageException.
            Mode.BYTE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
            return EncodedDataCodec.readInt64(in);
        }
        catch (IOException | IllegalArgumentException e) {
            throw new ParseMessageException("Failed to parse conversation ID", e);
        }
    }

    @Override
    public byte getMessageType() {
        return 21;

    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    protected int size() {
        // The two header bytes are not held in the data, so they are added here to the size.
        return V4_HEADER_BYTES.length + super.size();
    }

    @Override
    public void writeDataPrelude(ByteBuffer buffer) {
        // This writes only the two header bytes, and the buffer must have room for them.
        buffer.put(V4_HEADER_BYTES);
    }

    @Override
    public void writeDataPrelude(OutputStream out) throws IOException {
        out.write(V4_HEADER_BYTES);
    }
}
