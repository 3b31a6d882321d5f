package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Metadata for a time series event.
 */
@Immutable
public final class EventMetadataImpl implements TimeSeries.EventMetadata {
    /**
     * Read the metadata for this event from a stream.
     *
     * @param in an {@link InputStream} containing a serialised {@link TimeSeries.EventMetadata}
     * @return the deserialized {@link TimeSeries.EventMetadata}
     * @throws IOException if there is a problem
     */
    public static EventMetadataImpl readMetadata(InputStream in) throws IOException {
        // Fields are read in the order writeMetadata writes them: sequence, timestamp, then
        // author. Any change must be made to both methods.
        long sequence = EncodedDataCodec.readInt64(in);
        long timestamp = EncodedDataCodec.readInt64(in);
        String author = EncodedDataCodec.readString(in);
        return new EventMetadataImpl(sequence, timestamp, author);
    }

    /**
     * Write the metadata for this event to a stream.
     *
     * @param out an {@link OutputStream}
     * @param value an {@link TimeSeries.EventMetadata} to be written to the stream
     * @throws IOException if there is a problem
     */
    public static void writeMetadata(OutputStream out, TimeSeries.EventMetadata value) throws IOException {
        // The order must match readMetadata, or a written event will not read back correctly.
        EncodedDataCodec.writeInt64(out, value.sequence());
        EncodedDataCodec.writeInt64(out, value.timestamp());
        EncodedDataCodec.writeString(out, value.author());
    }

    /**
     * Sequence of this event.
     */
    private final long sequence;

    /**
     * The timestamp on this event.
     */
    private final long timestamp;

    /**
     * The author of this event.
     */
    private final String author;

    /**
     * Constructor.
     * @param sequence  the sequence of this event
     * @param timestamp the timestamp of this event
     * @param author    the author of this event
     */
    public EventMetadataImpl(long sequence, long timestamp, String author) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.author = author;
    }

    @Override
    public long sequence() {
        return sequence;
    }

    @Override
    public long timestamp() {
        return timestamp;
    }

    @Override
    public String author() {
        return author;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(sequence);
        result = 31 * result + Long.hashCode(timestamp);
        // A null author throws NullPointerException here and in equals.
        result = 31 * result + author.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof EventMetadataImpl) {
            // Only EventMetadataImpl instances can be equal to this one. That keeps equals
            // symmetric even though equalMetadata accepts any EventMetadata.
            return equalMetadata(this, (TimeSeries.EventMetadata) o);
        }

        return false;
    }

    /* package */ static boolean equalMetadata(TimeSeries.EventMetadata m1, TimeSeries.EventMetadata m2) {
        // Compares field by field across implementations. A null author on m1 throws
        // NullPointerException, while a null author on m2 only yields false.
        return m1.sequence() == m2.sequence()
                && m1.timestamp() == m2.timestamp()
                && m1.author().equals(m2.author());
    }

    @Override
    public String toString() {
        return "sequence=" + sequence + " timestamp=" + timestamp + " author=" + author;
    }
}
