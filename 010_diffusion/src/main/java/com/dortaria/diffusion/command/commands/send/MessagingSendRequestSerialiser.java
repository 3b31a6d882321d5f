/*
 * Reads and writes a messaging send request as three encoded values: a path string, a data type
 * name string, then the message bytes. readUnchecked decodes all three in that order and turns the
 * name back into a DataType through the DataTypes lookup given to the constructor. Writing is
 * split in two: writeHead encodes the path and type name, and getTail hands back the message bytes
 * for the caller to write after the head.
 */
package com.dortaria.diffusion.command.commands.send;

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
 * Serialiser for {@link MessagingSendRequest}: the path, the data type name,
 * then the message bytes.
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-send-request",
    valueType = MessagingSendRequest.class)
public final class MessagingSendRequestSerialiser
        extends AbstractSerialiser<MessagingSendRequest>
        implements TrailingBytesWriteSerialiser<MessagingSendRequest> {

    /**
     * Used only when reading, to map a decoded type name back to its DataType.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types
     */
    public MessagingSendRequestSerialiser(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingSendRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingSendRequest(path, dataType, request);
    }

    @Override
    public void writeHead(OutputStream out, MessagingSendRequest request) throws IOException {
        // Path first, then type name: readUnchecked reads the two strings in this same order.
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeString(out, request.getDataType().getTypeName());
    }

    @Override
    public IBytes getTail(MessagingSendRequest request) {
        return request.getRequest();
    }
}
