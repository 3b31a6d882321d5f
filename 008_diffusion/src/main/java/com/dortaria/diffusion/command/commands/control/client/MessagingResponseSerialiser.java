/*
 * Encodes a messaging response as its data type name followed by its bytes. writeHead writes only
 * the name and getTail returns the bytes to be written after it. readUnchecked reads the name,
 * resolves it through the DataTypes from the constructor, and then reads the bytes.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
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
 * Serialiser for {@link MessagingResponse}: the data type name, then the
 * response bytes.
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-response",
    valueType = MessagingResponse.class)
public final class MessagingResponseSerialiser
        extends AbstractSerialiser<MessagingResponse>
        implements TrailingBytesWriteSerialiser<MessagingResponse> {

    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     */
    public MessagingResponseSerialiser(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingResponse readUnchecked(InputStream in) throws IOException {
        // The name read from the stream is looked up in dataTypes to get back the DataType that
        // writeHead named.
        final DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes response = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingResponse(dataType, response);
    }

    /**
     * The head is just the type name. The response bytes are written afterwards as the tail.
     */
    @Override
    public void writeHead(OutputStream out, MessagingResponse response) throws IOException {
        EncodedDataCodec.writeString(out, response.getDataType().getTypeName());
    }

    /**
     * The response bytes are returned as they are and form the whole body after the type name.
     */
    @Override
    public IBytes getTail(MessagingResponse response) {
        return response.getResponse();
    }
}
