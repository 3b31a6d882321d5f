/*
 * Encodes a metric sample collection as its name, unit, a one-byte metric type and then its
 * samples, and decodes the same sequence back into a MetricSampleCollectionImpl. The type byte
 * comes from the shared CONVERTER table. Each sample is handed to the injected sample serialiser,
 * so the per-sample format lives entirely in that collaborator.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSample;
import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.client.features.control.Metrics.MetricType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Protocol 26 serialiser for {@link MetricSampleCollection}.
 *
 */
@CommandSerialiser(
    spec = "protocol26-metrics-sample-collection",
    valueType = MetricSampleCollection.class)
public final class Protocol26MetricSamplesCollectionSerialiser
    extends AbstractSerialiser<MetricSampleCollection> {

    /**
     * Two-way table between MetricType and its wire byte, used by both write and read. For
     * example, HISTOGRAM goes out as 3 and a read 3 comes back as HISTOGRAM, so renumbering an
     * entry changes what the other side decodes.
     */
    private final static EnumConverter<MetricType> CONVERTER =
        new EnumConverter.Builder<>(MetricType.class)
            .bimap(0, MetricType.COUNTER)
            .bimap(1, MetricType.GAUGE)
            .bimap(2, MetricType.INFO)
            .bimap(3, MetricType.HISTOGRAM)
            .bimap(4, MetricType.GAUGE_HISTOGRAM)
            .bimap(5, MetricType.STATE_SET)
            .bimap(6, MetricType.SUMMARY)
            .bimap(7, MetricType.UNKNOWN)
            .build();

    private final Protocol26MetricSampleSerialiser metricSampleSerialiser;

    /**
     * Constructor.
     *
     * @param sampleSerialiser the metric sample serialiser
     */
    public Protocol26MetricSamplesCollectionSerialiser(Protocol26MetricSampleSerialiser sampleSerialiser) {
        metricSampleSerialiser = sampleSerialiser;
    }

    /**
     * The field order here is the wire format and must match readUnchecked step for step.
     */
    @Override
    public void write(OutputStream out, MetricSampleCollection sampleCollection) throws IOException {
        EncodedDataCodec.writeString(out, sampleCollection.getName());
        EncodedDataCodec.writeString(out, sampleCollection.getUnit());
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(sampleCollection.getType()));
        EncodedDataCodec.writeCollection(out, metricSampleSerialiser, sampleCollection.getSamples());
    }

    @SuppressWarnings("null")
    @Override
    protected MetricSampleCollection readUnchecked(InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        String unit = EncodedDataCodec.readString(in);
        MetricType type = CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        // Samples are collected into a new ArrayList and decoded one by one by the same sample
        // serialiser that write uses.
        List<MetricSample> samples = EncodedDataCodec.readCollection(in, ArrayList::new, metricSampleSerialiser);
        return new MetricSampleCollectionImpl(name, unit, type, samples);
    }
}
