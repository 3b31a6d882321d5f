/*
 * Encodes a message sent to a path. The fields are the target session ID, the path, the data type
 * name, and then the message bytes. As with the other trailing-bytes serialisers, writeHead writes
 * everything except the message, and getTail returns the message to be written after it.
 * readUnchecked reads the head fields back in the same order and then reads the message as a byte
 * array.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessagingClientSendRequest}: the session ID, the
 * path, the data type name, then the message bytes.
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-client-send-request",
    valueType = MessagingClientSendRequest.class)
public final class MessagingClientSendRequestSerialiser
        extends AbstractSerialiser<MessagingClientSendRequest>
        implements TrailingBytesWriteSerialiser<MessagingClientSendRequest> {

    /**
     * The session ID comes first on the wire and is encoded by this serialiser. The DataTypes are
     * used only when reading, to resolve the type name.
     */
    private final SessionIdSerialiser sessionIdSerialiser;
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session ID serialiser
     * @param dataTypes the data types
     */
    public MessagingClientSendRequestSerialiser(
            SessionIdSerialiser sessionIdSerialiser,
            DataTypes dataTypes) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingClientSendRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        // Only the type name is transmitted. It is resolved here through dataTypes, mirroring the
        // getTypeName call in writeHead.
        final DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        // The message is the last field, read as a byte array, matching the tail written after the
        // head.
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientSendRequest(sessionId, path, dataType, request);
    }

    /**
     * Session ID, path, then type name, which is the exact order readUnchecked consumes. The
     * message itself is not written here.
     */
    @Override
    public void writeHead(OutputStream out, MessagingClientSendRequest request) throws IOException {
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeString(out, request.getRequestDataType().getTypeName());
    }

    /**
     * Returns the message bytes unchanged as the tail.
     */
    @Override
    public IBytes getTail(MessagingClientSendRequest request) {
        return request.getRequest();
    }
}
