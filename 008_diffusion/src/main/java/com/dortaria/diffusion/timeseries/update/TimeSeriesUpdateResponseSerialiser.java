/*
 * Sends the metadata of an added time series event as its int64 sequence, int64 timestamp and
 * author string, and rebuilds an EventMetadataImpl from them on read. The same three fields form
 * each metadata block in RangeQueryResultSerialiser.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the response to a time series update: the metadata of the event added, as its
 * sequence, timestamp and author.
 */
@Immutable
@CommandSerialiser(spec = "time-series-update-response", valueType = TimeSeries.EventMetadata.class)
public final class TimeSeriesUpdateResponseSerialiser extends AbstractSerialiser<TimeSeries.EventMetadata> {

    @Override
    public void write(OutputStream out, TimeSeries.EventMetadata value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.sequence());
        EncodedDataCodec.writeInt64(out, value.timestamp());
        EncodedDataCodec.writeString(out, value.author());
    }

    @Override
    protected TimeSeries.EventMetadata readUnchecked(InputStream in) throws IOException {
        // Sequence and timestamp are both int64, so only their order tells them apart; reading
        // them in another order would swap them without any error.
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        return new EventMetadataImpl(sequence, timestamp, EncodedDataCodec.readString(in));
    }
}
