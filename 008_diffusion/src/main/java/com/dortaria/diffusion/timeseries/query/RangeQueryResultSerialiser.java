/*
 * Sends a range query result as its data type name, a structure byte, the selected count and the
 * event list, and rebuilds it on read. The type name is resolved back to a DataType through the
 * DataTypes given at construction. Events go through writeCollection and readList with the static
 * writeEvent and readEvent helpers, which in turn use writeMetadata and readMetadata. So the
 * layout of each event is set entirely in this class.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RangeQueryResult}: the name of the value data type, the stream structure
 * (0 for a value event stream, 1 for an edit event stream), the number of events selected, then
 * the events. An event is its metadata, whether it is an edit, the metadata of the event it
 * edits if it is one, then its value.
 */
@Immutable
@CommandSerialiser(spec = "range-query-result", valueType = RangeQueryResult.class)
public final class RangeQueryResultSerialiser extends AbstractSerialiser<RangeQueryResult> {

    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the data types, to find the value data type by name
     */
    public RangeQueryResultSerialiser(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, RangeQueryResult value) throws IOException {
        EncodedDataCodec.writeString(out, value.getValueDataType().getTypeName());
        // Any structure other than EDIT_EVENT_STREAM, including the null a subscription result
        // reports, is written as 0 and so reads back as VALUE_EVENT_STREAM.
        EncodedDataCodec.writeByte(out,
            (byte) (value.getStreamStructure() == TimeSeries.QueryResult.StreamStructure.EDIT_EVENT_STREAM ? 1 : 0));
        EncodedDataCodec.writeInt64(out, value.getSelectedCount());
        EncodedDataCodec.writeCollection(out, RangeQueryResultSerialiser::writeEvent, value.getEvents());
    }

    @Override
    protected RangeQueryResult readUnchecked(InputStream in) throws IOException {
        final String typeName = EncodedDataCodec.readString(in);
        // Only the byte 1 means an edit stream; 0 and every other byte read as a value stream.
        final TimeSeries.QueryResult.StreamStructure structure = EncodedDataCodec.readByte(in) == 1
            ? TimeSeries.QueryResult.StreamStructure.EDIT_EVENT_STREAM
            : TimeSeries.QueryResult.StreamStructure.VALUE_EVENT_STREAM;
        final long selectedCount = EncodedDataCodec.readInt64(in);
        // The events are read last, after the count, as write puts them; the RangeQueryResult
        // constructor wraps the list as unmodifiable.
        return new RangeQueryResult(
            theDataTypes.getByName(typeName),
            selectedCount,
            EncodedDataCodec.readList(in, RangeQueryResultSerialiser::readEvent),
            structure);
    }

    private static void writeEvent(OutputStream out, TimeSeries.Event<IBytes> event) throws IOException {
        writeMetadata(out, event);
        // This flag tells readEvent whether a second metadata block follows, so it must stay
        // between the event's own metadata and the value.
        EncodedDataCodec.writeBoolean(out, event.isEditEvent());
        if (event.isEditEvent()) {
            writeMetadata(out, event.originalEvent());
        }
        EncodedDataCodec.writeByteArray(out, event.value().toByteArray());
    }

    private static TimeSeries.Event<IBytes> readEvent(InputStream in) throws IOException {
        final TimeSeries.EventMetadata metadata = readMetadata(in);
        // For an event that is not an edit, its own metadata is also passed as the original, so
        // createEvent always receives two metadata values.
        final TimeSeries.EventMetadata originalMetadata = EncodedDataCodec.readBoolean(in) ? readMetadata(in) : metadata;
        return EventImpl.createEvent(metadata, originalMetadata, new ArrayIBytes(EncodedDataCodec.readByteArray(in)));
    }

    private static void writeMetadata(OutputStream out, TimeSeries.EventMetadata metadata) throws IOException {
        // This is the same sequence, timestamp and author layout that
        // TimeSeriesUpdateResponseSerialiser uses for a whole response.
        EncodedDataCodec.writeInt64(out, metadata.sequence());
        EncodedDataCodec.writeInt64(out, metadata.timestamp());
        EncodedDataCodec.writeString(out, metadata.author());
    }

    private static TimeSeries.EventMetadata readMetadata(InputStream in) throws IOException {
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        return new EventMetadataImpl(sequence, timestamp, EncodedDataCodec.readString(in));
    }
}
