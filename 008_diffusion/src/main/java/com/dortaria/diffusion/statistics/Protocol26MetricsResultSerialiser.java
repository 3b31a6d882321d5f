/*
 * Encodes a metrics result as a map from server name to that server's list of sample collections,
 * and decodes it back into a MetricsResultImpl. Keys are written as plain strings. Each value is
 * delegated to the injected collection-list serialiser.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link CommandSerialiser} for {@link MetricsResultImpl}.
 *
 */
@CommandSerialiser(
    spec = "protocol26-metrics-result",
    valueType = MetricsResultImpl.class)
public final class Protocol26MetricsResultSerialiser extends AbstractSerialiser<MetricsResultImpl> {
    private final Protocol26MetricSamplesCollectionListSerialiser collectionListSerialiser;

    /**
     * Constructor.
     *
     * @param collectionListSerialiser collection list serialiser
     */
    public Protocol26MetricsResultSerialiser(Protocol26MetricSamplesCollectionListSerialiser collectionListSerialiser) {
        this.collectionListSerialiser = collectionListSerialiser;
    }

    @Override
    public void write(OutputStream out, MetricsResultImpl value) throws IOException {
        // The map from samplesByServer is written whole. readUnchecked reads the same key and
        // value encodings in the same roles, so both sides must change together.
        EncodedDataCodec.writeMap(out, EncodedDataCodec::writeString, collectionListSerialiser,
            value.samplesByServer());
    }

    @SuppressWarnings("null")
    @Override
    protected MetricsResultImpl readUnchecked(InputStream in) throws IOException {
        return new MetricsResultImpl(EncodedDataCodec.readMap(in, EncodedDataCodec::readString,
            collectionListSerialiser));
    }
}
