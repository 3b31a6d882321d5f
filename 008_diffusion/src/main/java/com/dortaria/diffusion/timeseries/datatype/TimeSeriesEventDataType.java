package com.dortaria.diffusion.timeseries.datatype;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;

/**
 * The data type of the events of a time series topic, with values of another data type.
 * <p>
 * An event is written as its sequence, timestamp and author, whether it is an edit, the
 * sequence, timestamp and author of the event it edits if it is one, then the bytes of its value.
 *
 * @param <V> the type of the values
 */
public final class TimeSeriesEventDataType<V> extends AbstractDataType<TimeSeries.Event<V>, ArrayIBytes> {

    private final DataType<V> valueType;

    /**
     * Constructor.
     *
     * @param typeName the name of this data type
     * @param valueType the data type of the values
     */
    public TimeSeriesEventDataType(String typeName, DataType<V> valueType) {
        super(
            typeName,
            TimeSeries.Event.class,
            ArrayIBytes.class,
            ArrayIBytes::new,
            event -> write(valueType, event),
            bytes -> read(valueType, bytes),
            Collections.emptyMap(),
            true);
        this.valueType = valueType;
    }

    /**
     * @param valueType the data type of the values
     * @param <V> the type of the values
     * @return the data type of events with values of the data type
     */
    public static <V> TimeSeriesEventDataType<V> create(DataType<V> valueType) {
        return new TimeSeriesEventDataType<>("event data type (" + valueType.getTypeName() + ")", valueType);
    }

    @Override
    public void validate(TimeSeries.Event<V> event) throws InvalidDataException {
        valueType.validate(event.value());
    }

    private static <V> ArrayIBytes write(DataType<V> valueType, TimeSeries.Event<V> event) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeMetadata(out, event);
            EncodedDataCodec.writeBoolean(out, event.isEditEvent());
            if (event.isEditEvent()) {
                writeMetadata(out, event.originalEvent());
            }
            valueType.writeValue(event.value(), out);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArrayIBytes(out.toByteArray());
    }

    private static <V> TimeSeries.Event<V> read(DataType<V> valueType, IBytes bytes) {
        final byte[] array = bytes.toByteArray();
        final ByteArrayInputStream in = new ByteArrayInputStream(array);
        try {
            final TimeSeries.EventMetadata metadata = readMetadata(in);
            final TimeSeries.EventMetadata originalMetadata =
                EncodedDataCodec.readBoolean(in) ? readMetadata(in) : metadata;
            final int remaining = in.available();
            final V value = valueType.readValue(array, array.length - remaining, remaining);
            return EventImpl.createEvent(metadata, originalMetadata, value);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Invalid time series event", e);
        }
    }

    private static void writeMetadata(ByteArrayOutputStream out, TimeSeries.EventMetadata metadata)
        throws IOException {
        EncodedDataCodec.writeInt64(out, metadata.sequence());
        EncodedDataCodec.writeInt64(out, metadata.timestamp());
        EncodedDataCodec.writeString(out, metadata.author());
    }

    private static TimeSeries.EventMetadata readMetadata(ByteArrayInputStream in) throws IOException {
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        return new EventMetadataImpl(sequence, timestamp, EncodedDataCodec.readString(in));
    }
}
