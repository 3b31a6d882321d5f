/*
 * Encodes a list of metric sample collections by handing each element to a supplied collection
 * serialiser, and decodes the same layout into a MetricSampleCollectionList. The element
 * serialiser comes in through the constructor and is held for both directions, so writing and
 * reading always agree on the element format.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.client.features.control.Metrics.MetricSampleCollection;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Protocol 26 serialiser for {@link MetricSampleCollectionList}: the
 * collections, each written by the collection serialiser.
 */
@Immutable
public final class Protocol26MetricSamplesCollectionListSerialiser
    extends AbstractSerialiser<MetricSampleCollectionList> {

    /**
     * Used by both write and read, so any change to the collection format here applies to both
     * sides at once.
     */
    private final Protocol26MetricSamplesCollectionSerialiser theCollectionSerialiser;

    /**
     * Constructor.
     *
     * @param collectionSerialiser the metric sample collection serialiser
     */
    public Protocol26MetricSamplesCollectionListSerialiser(
        Protocol26MetricSamplesCollectionSerialiser collectionSerialiser) {
        theCollectionSerialiser = collectionSerialiser;
    }

    @Override
    public void write(OutputStream out, MetricSampleCollectionList value) throws IOException {
        EncodedDataCodec.writeCollection(out, theCollectionSerialiser, value);
    }

    @Override
    protected MetricSampleCollectionList readUnchecked(InputStream in) throws IOException {
        // Supplies an ArrayList as the target, fills it by reading elements with the collection
        // serialiser, then wraps the list in a MetricSampleCollectionList.
        final List<MetricSampleCollection> collections =
            EncodedDataCodec.readCollection(in, ArrayList::new, theCollectionSerialiser);
        return new MetricSampleCollectionList(collections);
    }
}
