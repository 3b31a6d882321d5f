/*
 * Encodes a time series edit request as topic path, data type name, the sequence of the edited
 * event and the value bytes. It rebuilds the request by resolving the name through the DataTypes
 * given at construction. Each field is read into a local in write order before the request is
 * built.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TimeSeriesEditRequest}: the topic path, the name of the value data type,
 * the sequence of the event edited, then the value.
 */
@Immutable
@CommandSerialiser(spec = "time-series-edit-request", valueType = TimeSeriesEditRequest.class)
public final class TimeSeriesEditRequestSerialiser extends AbstractSerialiser<TimeSeriesEditRequest> {

    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types, to find the value data type by name
     */
    public TimeSeriesEditRequestSerialiser(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, TimeSeriesEditRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        // The original sequence sits between the type name and the value, unlike the timestamp of
        // a timestamped append, which follows the value.
        EncodedDataCodec.writeInt64(out, value.getOriginalSequence());
        final IBytes bytes = value.getValue();
        // The value is written as its length, then its bytes through copyTo; readUnchecked reads
        // it back with readByteArray, so both must agree on that form.
        EncodedDataCodec.writeInt32(out, bytes.length());
        bytes.copyTo(out);
    }

    @Override
    protected TimeSeriesEditRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        final DataType<?> dataType = theDataTypes.getByName(EncodedDataCodec.readString(in));
        // Read before the value because it precedes the value on the stream.
        final long originalSequence = EncodedDataCodec.readInt64(in);
        final IBytes value = new ArrayIBytes(EncodedDataCodec.readByteArray(in));
        return new TimeSeriesEditRequest(topicPath, dataType, originalSequence, value);
    }
}
