package com.dortaria.diffusion.message;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.sender.ServiceException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Service message.
 * <p>
 * Conversation ID as Int64 near the start of the body.
 * <p>
 * A service is addressed by a service ID and we communicate with it using
 * conversations. Each conversation has a unique conversation ID and may span
 * multiple messages.
 *
 */
@Immutable
public abstract class ServiceMessage implements Message {

    /**
     * @param source service request
     */
    public static final ServiceMessage parseServiceRequest(ByteBuffer source) {
        // Unlike ClientTopicMessage.parse, these parsers do not advance the source position.
        return new ServiceRequestMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * @param source service response
     */
    public static final ServiceMessage parseServiceResponse(ByteBuffer source) {
        return new ServiceResponseMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * @param source service error
     */
    public static final ServiceMessage parseServiceError(ByteBuffer source) {
        return new ServiceErrorMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * @param source service response from protocol version 9
     */
    public static final ServiceMessage parseProtocol9ServiceResponse(ByteBuffer source) {
        return new Protocol9ServiceResponseMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * @param source service error from protocol version 9
     */
    public static final ServiceMessage parseProtocol9ServiceError(ByteBuffer source) {
        return new Protocol9ErrorMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * @param serviceId the id of the service to send to
     * @param cid the conversation id
     * @param commandSerialiser serialiser for the command
     * @param command the command
     * @return a message containing the request
     */
    public static final <C> ServiceRequestMessage createRequest(
        int serviceId,
        long cid,
        WriteSerialiser<? super C> commandSerialiser,
        C command) {
        // Request layout: int32 service ID, int64 conversation ID, then the serialised command.
        return new ServiceRequestMessage(serialise(serviceId, cid, commandSerialiser, command));
    }

    /**
     * @param cid the conversation id
     * @return a message containing the response
     */
    public static final <C> ServiceMessage createResponse(
        long cid,
        WriteSerialiser<? super C> responseSerialiser,
        C response) {

        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        try {
            // Non-protocol-9 responses start with the conversation ID and carry no service ID.
            // ServiceResponseMessage.toString depends on this.
            EncodedDataCodec.writeInt64(out, cid);
            // A trailing-bytes serialiser keeps its tail out of the stream. The tail is appended
            // only when the message is written.
            if (responseSerialiser instanceof TrailingBytesWriteSerialiser) {
                return completeTrailingBytesResponse(out, (TrailingBytesWriteSerialiser<C>) responseSerialiser, response);
            } else {
                return completeSimpleResponse(out, responseSerialiser, response);
            }
        } catch (final IOException e) {
            // Serialisation failures surface as unchecked ServiceException, so callers need no
            // IOException handling.
            throw new ServiceException("Failed to serialise service message", e);
        }
    }

    private static <C> ServiceMessage completeSimpleResponse(
        IBytesOutputStream out,
        WriteSerialiser<C> responseSerialiser,
        C response) throws IOException {
        responseSerialiser.write(out, response);
        return new ServiceResponseMessage(out.toIBytes());
    }

    private static <C> ServiceMessage completeTrailingBytesResponse(
        IBytesOutputStream out,
        TrailingBytesWriteSerialiser<C> responseSerialiser,
        C response) throws IOException {
        // The tail is obtained before the head is written. The length written below is this tail's
        // length and must equal the bytes appended on write.
        final IBytes tail = responseSerialiser.getTail(response);

        responseSerialiser.writeHead(out, response);
        // Layout: cid, head, int32 tail length, then the tail at write time.
        EncodedDataCodec.writeInt32(out, tail.length());

        return new TrailingBytesResponseMessage(out.toIBytes(), tail);
    }

    /**
     * @param cid the conversation id
     * @return a message containing the response
     */
    public static final ServiceMessage createResponse(long cid, SerialisedResponse serialisedValue) {

        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        try {
            EncodedDataCodec.writeInt64(out, cid);
        } catch (final IOException e) {
            throw new ServiceException("Failed to serialise service message", e);
        }

        // Unlike completeTrailingBytesResponse, no length is written between the cid and the
        // serialised value.
        return new TrailingBytesResponseMessage(out.toIBytes(), serialisedValue);
    }

    /**
     * @param cid the conversation id
     * @param message the message
     * @return a message containing the error
     */
    public static final ServiceMessage createError(long cid, ErrorReason reason, String message) {
        // Error layout: int64 cid, string message, int32 reason code. Readers must follow this
        // order.
        final IBytesOutputStream body = IBytesOutputStreamImpl.forThread();
        try {
            EncodedDataCodec.writeInt64(body, cid);
            EncodedDataCodec.writeString(body, message);
            EncodedDataCodec.writeInt32(body, reason.getReasonCode());
        } catch (final IOException e) {
            throw new ServiceException("Failed to serialise service error message", e);
        }
        return new ServiceErrorMessage(body.toIBytes());
    }

    /**
     * @param serviceId the id of the service
     * @param cid the conversation id
     * @param responseSerialiser serialiser for the response
     * @param response the response
     * @return a message containing the response
     */
    public static final <C> ServiceMessage createProtocol9Response(
        int serviceId,
        long cid,
        WriteSerialiser<? super C> responseSerialiser,
        C response) {
        return new Protocol9ServiceResponseMessage(serialise(serviceId, cid, responseSerialiser, response));
    }

    /**
     * @return a message containing the response
     */
    public static final ServiceMessage createProtocol9Response(int serviceId, long cid, SerialisedResponse serialisedValue) {

        // Layout: int32 service ID, int64 cid, then the serialised value with no length prefix.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        try {
            EncodedDataCodec.writeInt32(out, serviceId);
            EncodedDataCodec.writeInt64(out, cid);
        } catch (final IOException e) {
            throw new ServiceException("Failed to serialise service message", e);
        }

        return new Protocol9TrailingBytesResponseMessage(out.toIBytes(), serialisedValue);
    }

    /**
     * @param serviceId the serviceId
     * @param cid the conversation id
     * @param message the message
     * @return a message containing the error
     */
    public static final ServiceMessage createProtocol9Error(int serviceId, long cid, ErrorReason reason, String message) {
        // Same as createError but prefixed with the int32 service ID.
        final IBytesOutputStream body = IBytesOutputStreamImpl.forThread();
        try {
            EncodedDataCodec.writeInt32(body, serviceId);
            EncodedDataCodec.writeInt64(body, cid);
            EncodedDataCodec.writeString(body, message);
            EncodedDataCodec.writeInt32(body, reason.getReasonCode());
        } catch (final IOException e) {
            throw new ServiceException("Failed to serialise service error message", e);
        }
        return new Protocol9ErrorMessage(body.toIBytes());
    }

    /**
     * Serialise the message header and its value
     *
     * @param serviceId
     * @param cid
     * @param serialiser
     * @param value
     * @return the serialised message
     */
    protected static final <C> IBytes serialise(
        int serviceId,
        long cid,
        WriteSerialiser<? super C> serialiser,
        C value) {
        // Shared layout for requests and protocol 9 responses: service ID, cid, value.
        final IBytesOutputStream body = IBytesOutputStreamImpl.forThread();
        try {
            EncodedDataCodec.writeInt32(body, serviceId);
            EncodedDataCodec.writeInt64(body, cid);
            serialiser.write(body, value);
        } catch (final IOException e) {
            throw new ServiceException("Failed to serialise service message", e);
        }
        return body.toIBytes();
    }

    /**
     * Parse the service ID.
     *
     * @return the service ID
     */
    public static final int parseServiceId(InputStream in) throws ParseMessageException {
        try {
            // Reads must follow the write order used by serialise: service ID first, then cid.
            return EncodedDataCodec.readInt32(in);
        } catch (final IOException e) {
            throw new ParseMessageException("Failed to parse service ID", e);
        }
    }

    /**
     * Parse the conversation ID
     *
     * @return the conversation ID
     */
    public static final long parseConversationId(InputStream in) throws ParseMessageException {
        try {
            return EncodedDataCodec.readInt64(in);
        } catch (final IOException e) {
            throw new ParseMessageException("Failed to parse conversation ID", e);
        }
    }


    private final IBytes data;

    protected ServiceMessage(IBytes data) {
        this.data = data;
    }

    /**
     * @return the type to use in the multiplexer message header
     */
    public abstract byte getMessageType();

    @Override
    public int bodySize() {
        return data.length();
    }

    @Override
    public final int size(ConnectionInfo connectionInfo) {
        return bodySize();
    }

    @Override
    public void write(ByteBuffer buffer, final ConnectionInfo connectionInfo) {
        // Type byte first, then the body. ByteBuffer.put throws BufferOverflowException if the
        // buffer lacks room.
        buffer.put(getMessageType());
        data.copyTo(buffer);
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, final ConnectionInfo connectionInfo) throws IOException {
        // The length is the body size only, not counting the type byte. For a 20-byte body on
        // protocol 12, out receives the 4-byte big-endian length 20, then the type byte, then the
        // body.
        if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            // 12 and later write the big endian length before the message type
            IOUtils.writeIntBigEndian(out, bodySize());
            out.write(getMessageType());
        } else {
            // earlier versions write the message type before the length
            out.write(getMessageType());
            IOUtils.writeIntBigEndian(out, bodySize());
        }
        // The body always follows the header, whatever the version.
        data.copyTo(out);
    }

    /**
     * @return the body of the message
     */
    public IBytes getBody() {
        return data;
    }

    @Override
    public String toString() {
        try {
            // Assumes the body starts with service ID then cid. Responses that start with the cid
            // override this.
            final InputStream in = data.asInputStream();
            final int serviceId = parseServiceId(in);
            final long cid = parseConversationId(in);
            return MessageTypes.getMessageTypeName(getMessageType()) + " service id=" + serviceId + " cid=" + cid;
        } catch (final ParseMessageException e) {
            // A truncated body yields a descriptive string instead of an exception, so logging
            // never fails.
            return "Bad service message: " + e.getMessage();
        }
    }

    /**
     * A request to a service
     */
    public static class ServiceRequestMessage extends ServiceMessage {

        protected ServiceRequestMessage(IBytes data) {
            super(data);
        }

        @Override
        public final byte getMessageType() {
            // Final, so a request subclass cannot change the type used in the multiplexer header.
            return 0;
        }
    }

    /**
     * A response from a service
     */
    private static class ServiceResponseMessage extends ServiceMessage {

        protected ServiceResponseMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return 6;
        }

        @Override
        public String toString() {
            return toString(getBody());
        }

        /**
         * Reads only the leading cid, matching the createResponse and createError layouts.
         */
        protected final String toString(IBytes head) {
            try {
                final InputStream in = head.asInputStream();
                final long cid = parseConversationId(in);
                return MessageTypes.getMessageTypeName(getMessageType()) + " cid=" + cid;
            } catch (final ParseMessageException e) {
                return "Bad service message: " + e.getMessage();
            }
        }
    }

    /**
     * The body is split into a head held by the parent and a separately held tail. Every size and
     * write covers both, head first.
     */
    private static class TrailingBytesResponseMessage extends ServiceResponseMessage {

        private final IBytes tail;

        protected TrailingBytesResponseMessage(IBytes headers, IBytes tail) {
            super(headers);
            this.tail = tail;
        }

        @Override
        public final int bodySize() {
            // A 12-byte head with a 100-byte tail gives 112. The parent's writeWithPollingHeader
            // calls this override, so its length prefix covers the tail too.
            final int trailingLength = tail.length();
            return super.bodySize() + trailingLength;
        }

        @Override
        public final void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
            super.write(buffer, connectionInfo);
            tail.copyTo(buffer);
        }

        @Override
        public final void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
            super.writeWithPollingHeader(out, connectionInfo);
            tail.copyTo(out);
        }

        @Override
        public final IBytes getBody() {
            // There is no single IBytes for head plus tail. Use write or writeWithPollingHeader
            // instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Bypasses the throwing getBody to read the cid from the head.
            return toString(super.getBody());
        }

    }

    /**
     * An error response
     */
    private static final class ServiceErrorMessage extends ServiceResponseMessage {

        /**
         * Inherits the cid-only toString, which matches createError's cid-first layout.
         */
        private ServiceErrorMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return 7;
        }
    }

    /**
     * A response from a service (protocol version 9)
     */
    private static final class Protocol9ServiceResponseMessage extends ServiceMessage {

        /**
         * Extends ServiceMessage directly, so toString parses service ID then cid, matching
         * serialise.
         */
        private Protocol9ServiceResponseMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return 1;
        }
    }

    /**
     * Only the type differs. Head and tail handling are inherited, with a head that holds the
     * service ID then the cid.
     */
    private static final class Protocol9TrailingBytesResponseMessage extends TrailingBytesResponseMessage {

        private Protocol9TrailingBytesResponseMessage(IBytes headers, IBytes tail) {
            super(headers, tail);
        }

        @Override
        public byte getMessageType() {
            return 1;
        }
    }

    /**
     * An error response (protocol version 9)
     */
    private static final class Protocol9ErrorMessage extends ServiceMessage {

        /**
         * Layout as in createProtocol9Error: service ID, cid, message, reason code.
         */
        private Protocol9ErrorMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return 2;
        }
    }

}
