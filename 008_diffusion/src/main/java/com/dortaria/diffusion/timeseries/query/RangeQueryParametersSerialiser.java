/*
 * Turns range query parameters into a flat run of enum ordinal bytes and int64 values and back
 * again, in one fixed order. write and readUnchecked each pass the view and edit ranges to a range
 * helper, which passes anchor and span to a point helper. So every value takes one type byte, four
 * points of one byte and one int64 each, and an int64 limit. Enum constants travel as ordinals, so
 * adding or reordering QueryType or Point.Type constants changes what existing bytes mean.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link RangeQueryParameters}: the query type, the view range, the edit range,
 * then the limit. A range is its anchor then its span; a point is its type then its value.
 */
@Immutable
@CommandSerialiser(spec = "range-query-parameters", valueType = RangeQueryParameters.class)
public final class RangeQueryParametersSerialiser extends AbstractSerialiser<RangeQueryParameters> {

    /**
     * Cached because values() builds a new array on each call. It is indexed by the byte read, so
     * a negative byte, or one at or past its length, fails with ArrayIndexOutOfBoundsException.
     */
    private static final RangeQueryParameters.QueryType[] QUERY_TYPES = RangeQueryParameters.QueryType.values();

    private static final RangeQueryParameters.Point.Type[] POINT_TYPES = RangeQueryParameters.Point.Type.values();

    @Override
    public void write(OutputStream out, RangeQueryParameters value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getQueryType().ordinal());
        writeRange(out, value.getViewRange());
        writeRange(out, value.getEditRange());
        EncodedDataCodec.writeInt64(out, value.getLimit());
    }

    @Override
    protected RangeQueryParameters readUnchecked(InputStream in) throws IOException {
        final RangeQueryParameters.QueryType queryType = QUERY_TYPES[EncodedDataCodec.readByte(in)];
        final RangeQueryParameters.Range viewRange = readRange(in);
        // The edit range follows the view range, mirroring write.
        final RangeQueryParameters.Range editRange = readRange(in);
        final long limit = EncodedDataCodec.readInt64(in);
        return new RangeQueryParameters(queryType, viewRange, editRange, limit);
    }

    private static void writeRange(OutputStream out, RangeQueryParameters.Range range) throws IOException {
        writePoint(out, range.getAnchor());
        writePoint(out, range.getSpan());
    }

    private static RangeQueryParameters.Range readRange(InputStream in) throws IOException {
        final RangeQueryParameters.Point anchor = readPoint(in);
        final RangeQueryParameters.Point span = readPoint(in);
        return new RangeQueryParameters.Range(anchor, span);
    }

    private static void writePoint(OutputStream out, RangeQueryParameters.Point point) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) point.getType().ordinal());
        EncodedDataCodec.writeInt64(out, point.getValue());
    }

    private static RangeQueryParameters.Point readPoint(InputStream in) throws IOException {
        // The type is read before the value because writePoint writes the type first. Point's
        // constructor takes value then type, so the type is held here rather than read inside the
        // argument list.
        final RangeQueryParameters.Point.Type type = POINT_TYPES[EncodedDataCodec.readByte(in)];
        return new RangeQueryParameters.Point(EncodedDataCodec.readInt64(in), type);
    }
}
