/*
 * Encodes a request to send a message to the sessions that match a filter. The fields are a
 * conversation ID, the filter string, the path, the data type name, and then the message bytes.
 * Writing is split in two: writeHead emits every field before the message, and getTail returns the
 * message bytes as a separate tail. readUnchecked reads them back as one byte array after the
 * three strings. The data type travels by name and is resolved against the DataTypes given to the
 * constructor.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MessagingClientFilterSendRequest}: the conversation
 * ID, the filter, the path, the data type name, then the message bytes.
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-client-filter-send-request",
    valueType = MessagingClientFilterSendRequest.class)
public final class MessagingClientFilterSendRequestSerialiser
        extends AbstractSerialiser<MessagingClientFilterSendRequest>
        implements TrailingBytesWriteSerialiser<MessagingClientFilterSendRequest> {

    /**
     * Used only when reading, to turn a type name from the stream back into a DataType instance.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the CID serialiser
     * @param dataTypes the data types
     */
    public MessagingClientFilterSendRequestSerialiser(
            ConversationIdSerialiser conversationIdSerialiser,
            DataTypes dataTypes) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingClientFilterSendRequest readUnchecked(InputStream in) throws IOException {
        // The order of reads here must match writeHead exactly: conversation ID, filter, path,
        // then type name.
        final ConversationId cid = conversationIdSerialiser.read(in);
        final String filter = EncodedDataCodec.readString(in);
        final String path = EncodedDataCodec.readString(in);
        // Only the type name is carried on the wire. The lookup in dataTypes turns it back into an
        // instance, which is the same instance that writeHead took the name from when both sides
        // register the same types.
        final DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        // The message is read last as a byte array, mirroring the tail that getTail supplies on
        // the write side.
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingClientFilterSendRequest(cid, filter, path, dataType, request);
    }

    /**
     * Writes every field except the message, in the order readUnchecked expects. The message bytes
     * follow separately through getTail.
     */
    @Override
    public void writeHead(OutputStream out, MessagingClientFilterSendRequest request) throws IOException {
        conversationIdSerialiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getFilter());
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeString(out, request.getDataType().getTypeName());
    }

    /**
     * The stored message bytes are returned as they are, to be written after the head.
     */
    @Override
    public IBytes getTail(MessagingClientFilterSendRequest request) {
        return request.getRequest();
    }
}
